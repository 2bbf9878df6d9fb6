/*
 * Edits one URL handler through a launcher chosen in a combo box and a URL pattern typed into a
 * text field. initPanel must run before the other methods, because it creates the lateinit combo
 * and builds the layout. loadValue and saveValue copy the launcher id and the pattern between the
 * form and a LauncherUrlHandler, and the pattern is stored through the handler's extension
 * property. isInputValid requires a selected launcher and a valid pattern, and createConfig builds
 * a new handler that carries only the selected launcher id.
 */
package com.install4j.association.ui

import com.welneria.internal.gui.HelpUtil
import com.welneria.internal.gui.InfoLabel
import com.welneria.internal.gui.text.VariableTextField
import com.install4j.dsl.annotations.ConfigSection
import com.install4j.dsl.annotations.ProjectFile
import com.install4j.config.launcher2.LauncherUrlHandler
import com.install4j.editor.model.EntryTypeDialog
import com.install4j.editor.model.FormPanel
import javax.swing.JComboBox
import javax.swing.JLabel
import net.miginfocom.swing.MigLayout

class UrlHandlerPanel : FormPanel() {
    /**
     * Assigned in initPanel; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var launcherCombo: JComboBox<FileTypeItem>
    private val patternField: VariableTextField = VariableTextField()

    override fun loadValue(section: ConfigSection) {
        // A section that is not a LauncherUrlHandler throws ClassCastException.
        val handler = section as LauncherUrlHandler
        val launcherId = handler.launcherId
        selectItem(launcherCombo, launcherId)
        patternField.setText(handler.getExtension(false))
    }

    override fun saveValue(section: ConfigSection) {
        val handler = section as LauncherUrlHandler
        handler.launcherId = getSelectedId(launcherCombo)
        handler.setExtension(patternField.text)
    }

    /**
     * Only the launcher id is copied into the new handler; the pattern field is not read here.
     */
    fun createItem(projectFile: ProjectFile): LauncherUrlHandler {
        val handler = LauncherUrlHandler(projectFile)
        handler.launcherId = getSelectedId(launcherCombo)
        return handler
    }

    override fun initPanel(dialog: EntryTypeDialog) {
        launcherCombo = createTypeModel(dialog)
        layout = MigLayout("insets 0, wrap", "[][grow]")
        add(JLabel("Launcher:"))
        HelpUtil.addWithHelp(
            launcherCombo, "growx|", this,
            "The launcher invoked when the user opens a URL matching this pattern. The " +
                    "URL is appended to the launcher's command line.<p>If the launcher uses " +
                    "single-instance mode, subsequent invocations reach the running process via the " +
                    "<a href=\"install4j.api.launcher\">StartupNotification API</a> instead of starting a new process.</p>"
        )
        add(JLabel("URL pattern:"))
        HelpUtil.addWithHelp(
            dialog.componentFactory.createComponent(patternField), "growx|", this,
            "Either of:<ul><li>A <b>custom URL scheme</b> like <tt>myapp</tt>, which " +
                    "matches <tt>myapp://\u2026</tt>.</li><li>An <b>HTTPS URL</b> like " +
                    "<tt>https://example.com</tt>, which opens the launcher for URIs on that " +
                    "host instead of the browser. Requires the host to serve " +
                    "<tt>/.well-known/windows-app-web-link.json</tt> listing this package's " +
                    "family name.</li></ul>"
        )
        // "newline para" starts the note on its own row after a paragraph gap, and "spanx"
        // stretches it across both columns.
        add(
            InfoLabel("Adds a URL scheme handler to the MSIX manifest. Registered when the package is installed."),
            "newline para, spanx, grow, w 100"
        )
    }

    /**
     * The first launcher is selected only when the combo has entries; with an empty combo nothing
     * is selected, so isInputValid then fails on the empty id.
     */
    override fun clearValue() {
        if (launcherCombo.model.getSize() > 0) {
            launcherCombo.selectedIndex = 0
        }
        patternField.setText("")
    }

    override fun isInputValid(): Boolean {
        // An empty id means no launcher is chosen. Focus moves to the combo and the pattern is not
        // checked, so the pattern check runs only after a launcher is selected.
        if (getSelectedId(launcherCombo).isEmpty()) {
            launcherCombo.requestFocus()
            return false
        }
        return validateField(patternField, "a URL pattern")
    }

    override fun createConfig(projectFile: ProjectFile): ConfigSection = createItem(projectFile)
}
