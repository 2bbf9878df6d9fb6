/*
 * Form panel for one UrlHandler that edits its scheme and macOS role through the same load, save
 * and clear cycle as FileAssociationPanel. The scheme lives in the widget named descriptionField.
 * initPanel lays out a scheme row, a role row and an info note, and only the scheme is required.
 */
package com.install4j.associations

import com.welneria.internal.gui.ValueComboBox
import com.welneria.internal.gui.HelpUtil
import com.welneria.internal.gui.InfoLabel
import com.welneria.internal.gui.text.VariableTextField
import com.install4j.config.launcher.MacRole
import com.install4j.config.launcher.FileAssociation
import com.install4j.config.launcher.UrlHandler
import com.install4j.dsl.annotations.ConfigSection
import com.install4j.dsl.annotations.ProjectFile
import com.install4j.editor.model.EntryTypeDialog
import com.install4j.editor.model.FormPanel
import net.miginfocom.swing.MigLayout
import javax.swing.JLabel

class UrlHandlerPanel : FormPanel() {
    private val descriptionField = VariableTextField().apply { name = DESCRIPTION_TEXT_FIELD_NAME }
    private val roleDropDown = ValueComboBox(MacRole.entries.toTypedArray()).apply { name = ROLE_DROP_DOWN_NAME }

    override fun createConfig(file: ProjectFile): UrlHandler = UrlHandler(file)

    override fun saveValue(config: ConfigSection) {
        config as UrlHandler
        // The text of descriptionField is stored as the scheme; this panel keeps no separate
        // description.
        config.setScheme(descriptionField.text)
        config.setRole(roleDropDown.getSelectedValue())
    }

    override fun loadValue(config: ConfigSection) {
        config as UrlHandler
        // loadValue mirrors saveValue: the stored scheme goes back into descriptionField and the
        // role into the drop-down.
        descriptionField.text = config.getScheme(false)
        roleDropDown.setSelectedValue(config.getRole())
    }

    override fun initPanel(dialog: EntryTypeDialog) {
        layout = MigLayout("insets 0, wrap", "[][grow]")
        add(JLabel("URL Scheme:"))
        // The field is created through the dialog's component factory, like the text fields in
        // FileAssociationPanel.
        HelpUtil.addWithHelp(dialog.componentFactory.createComponent(descriptionField), "growx|", this, "The scheme for which the URL handler should be created. Must not include the trailing colon. For example, the scheme <tt>hello</tt> will match URLs like <tt>hello://world</tt>.")
        add(JLabel("Role:"))
        HelpUtil.addWithHelp(roleDropDown, "growx|", this, "The role the application can take for this URL handler.")
        add(InfoLabel("Add a URL scheme handler to the Info.plist file of the launcher."), "newline para, spanx, grow, w 100")
    }

    override fun clearValue() {
        descriptionField.text = ""
        // Clearing uses FileAssociation.DEFAULT_ROLE, so both panels reset the role to the same
        // value.
        roleDropDown.setSelectedValue(FileAssociation.DEFAULT_ROLE)
    }

    /**
     * Only the scheme is checked; the role drop-down is not validated.
     */
    override fun isInputValid() = validateField(descriptionField, "a URL scheme")

    companion object {
        const val DESCRIPTION_TEXT_FIELD_NAME = "descriptionTextField"
        const val ROLE_DROP_DOWN_NAME = "roleDropDown"
    }
}
