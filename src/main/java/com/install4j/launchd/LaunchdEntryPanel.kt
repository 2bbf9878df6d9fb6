/*
 * Base form for launchd entries, holding the executable field with its file chooser button and the
 * identifier field, which it reads and writes on any LaunchdService. initPanel is final and fixes
 * the order of layout steps. It first sets a two-column MigLayout, then adds the rows from
 * layoutFields, which subclasses extend after calling super, and finally the subclass's
 * description as an info label. The chooser reaches the project context by walking up to the
 * enclosing LaunchdEntriesPanel, so it only works while the form sits inside that dialog.
 */
package com.install4j.launchd

import com.welneria.internal.annotations.UiText
import com.welneria.internal.gui.FileChooserUtil
import com.welneria.internal.gui.HelpUtil
import com.welneria.internal.gui.InfoLabel
import com.welneria.internal.gui.WindowUtil
import com.welneria.internal.gui.text.VariableTextField
import com.install4j.config.macos.LaunchdService
import com.install4j.editor.model.EntryTypeDialog
import com.install4j.editor.model.FormPanel
import com.install4j.dsl.annotations.ConfigSection
import com.install4j.gui.ProjectContext
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.SwingUtilities
import net.miginfocom.swing.MigLayout

abstract class LaunchdEntryPanel : FormPanel() {
    private val executableField = VariableTextField()
    /**
     * Assigned in the init block, which is why it has no initializer.
     */
    private val chooserButton: JButton
    private val identifierField = VariableTextField()

    init {
        executableField.name = EXECUTABLE_FIELD_NAME
        chooserButton = FileChooserUtil.createChooseButton()
        chooserButton.name = EXECUTABLE_CHOOSER_NAME
        chooserButton.addActionListener { onChooseExecutable() }
        identifierField.name = IDENTIFIER_FIELD_NAME
    }

    private fun onChooseExecutable() {
        val frame = this.parentFrame
        val file = FileChooserUtil.chooseFile(WindowUtil.getActiveWindow(), frame.getLastDirectory(), "Choose Executable", null, null, null)
        // A null result leaves the field as it was.
        if (file != null) {
            executableField.text = file.path
        }
    }

    @UiText
    protected abstract val description: String

    /**
     * The !! throws NullPointerException when this form has no LaunchdEntriesPanel ancestor, for
     * example before it has been added to the dialog.
     */
    private val parentFrame: ProjectContext
        get() = (SwingUtilities.getAncestorOfClass(LaunchdEntriesPanel::class.java, this)!! as LaunchdEntriesPanel).createEntryTypePanel().frame.context

    override fun loadValue(element: ConfigSection) {
        element as LaunchdService
        executableField.text = element.getExecutable(false)
        identifierField.text = element.getIdentifier(false)
    }

    override fun saveValue(element: ConfigSection) {
        element as LaunchdService
        element.setExecutable(executableField.text)
        element.setIdentifier(identifierField.text)
    }

    protected open fun layoutFields(detailsPanel: EntryTypeDialog) {
        add(JLabel("Executable:"))
        HelpUtil.addWithHelp(FileChooserUtil.createChooserPanel(detailsPanel.componentFactory.createComponent(executableField), chooserButton), "growx|", this, "The path to the executable that should be run by <tt>launchd</tt>. This is the path from the distribution tree.")
        add(JLabel("Identifier:"))
        HelpUtil.addWithHelp(detailsPanel.componentFactory.createComponent(identifierField), "growx|", this, "Identifiers for macOS launch daemons and agents are unique strings, usually written in reverse-DNS form such as <tt>com.company.appname</tt>")
    }

    override fun clearValue() {
        identifierField.text = ""
        executableField.text = ""
    }

    override fun isInputValid(): Boolean {
        // The && short-circuits, so the identifier is checked only after the executable passes.
        return validateField(executableField, "the executable") && validateField(identifierField, "the identifier")
    }

    final override fun initPanel(entryTypeDialog: EntryTypeDialog) {
        // With "wrap" and two column constraints, every second component starts a new row: labels
        // go in the first column and growing fields in the second.
        layout = MigLayout("insets 0, wrap", "[][grow]")
        layoutFields(entryTypeDialog)
        // The description goes on its own row and spans both columns. w 100 sets its width, and
        // grow lets it widen into the available space.
        add(InfoLabel(description), "newline para, spanx, grow, w 100")
    }

    companion object {
        const val IDENTIFIER_FIELD_NAME = "identifierTextField"
        const val EXECUTABLE_FIELD_NAME = "executableTextField"
        const val EXECUTABLE_CHOOSER_NAME = "executableChooserButton"
    }
}
