/*
 * Form panel that edits one FileAssociation. loadValue copies the stored extension, description,
 * icon file, role and handler rank into the widgets, saveValue writes them back in the same order,
 * and clearValue resets them to empty text and default selections. The widgets are built at
 * construction, but initPanel places them and wraps the text fields through the dialog's component
 * factory, so it needs the dialog before the panel is shown. Each widget carries a fixed component
 * name from the companion object, and only extension and description are required.
 */
package com.install4j.associations

import com.welneria.internal.gui.FileChooserUtil
import com.welneria.internal.gui.ValueComboBox
import com.welneria.internal.gui.HelpUtil
import com.welneria.internal.gui.InfoLabel
import com.welneria.internal.gui.text.VariableTextField
import com.install4j.config.launcher.MacRole
import com.install4j.config.launcher.FileAssociation
import com.install4j.config.launcher.HandlerRank
import com.install4j.dsl.annotations.ConfigSection
import com.install4j.dsl.annotations.ProjectFile
import com.install4j.editor.model.EntryTypeDialog
import com.install4j.editor.model.FormPanel
import com.install4j.gui.icon.CustomIconPanel
import net.miginfocom.swing.MigLayout
import javax.swing.JLabel
import javax.swing.SwingUtilities

class FileAssociationPanel : FormPanel() {
    private val extensionField = VariableTextField().apply { name = EXTENSION_TEXT_FIELD_NAME }
    private val descriptionField = VariableTextField().apply { name = DESCRIPTION_TEXT_FIELD_NAME }
    private val iconFileField = VariableTextField().apply { name = ICON_FILE_TEXT_FIELD_NAME }
    private val iconChooserButton = FileChooserUtil.createChooseButton().apply {
        name = ICON_CHOOSER_BUTTON_NAME
        addActionListener {
            // The dialog is found by walking up from this panel, so the button works only once the
            // panel sits inside a CompileTimeAssociationDialog; otherwise the !! throws. The
            // options page's application settings and iconFileField are handed to the icns
            // browser.
            CustomIconPanel.browseIcnsFile(this, (SwingUtilities.getAncestorOfClass(CompileTimeAssociationDialog::class.java, this@FileAssociationPanel)!! as CompileTimeAssociationDialog).optionsPage.applicationSettings, iconFileField)
        }
    }
    /**
     * Offers every MacRole constant in declaration order; handlerRankDropDown below does the same
     * for HandlerRank.
     */
    private val roleDropDown = ValueComboBox(MacRole.entries.toTypedArray()).apply { name = ROLE_DROP_DOWN_NAME }
    private val handlerRankDropDown = ValueComboBox(HandlerRank.entries.toTypedArray()).apply { name = HANDLER_RANK_DROP_DOWN_NAME }

    override fun createConfig(file: ProjectFile): FileAssociation = FileAssociation(file)

    override fun saveValue(config: ConfigSection) {
        config as FileAssociation
        config.setExtension(extensionField.text)
        config.setDescription(descriptionField.text)
        config.setIconFile(iconFileField.text)
        config.setRole(roleDropDown.getSelectedValue())
        config.setHandlerRank(handlerRankDropDown.getSelectedValue())
    }

    override fun loadValue(config: ConfigSection) {
        config as FileAssociation
        extensionField.text = config.getExtension(false)
        descriptionField.text = config.getDescription(false)
        iconFileField.text = config.getIconFile(false)
        roleDropDown.setSelectedValue(config.getRole())
        handlerRankDropDown.setSelectedValue(config.getHandlerRank())
    }

    override fun initPanel(dialog: EntryTypeDialog) {
        // Two columns with no insets: labels take their natural width and fields take the growing
        // column. Wrap follows every second cell, so each label and its field form one row.
        layout = MigLayout("insets 0, wrap", "[][grow]")
        add(JLabel("Extension:"))
        HelpUtil.addWithHelp(dialog.componentFactory.createComponent(extensionField), "growx|", this, "The file extension for which the file association should be created. Must not include the leading dot. Multiple extensions can be separated with a comma.")
        add(JLabel("Description:"))
        HelpUtil.addWithHelp(dialog.componentFactory.createComponent(descriptionField), "growx|", this, "A description that is presented to the user for the file association")
        add(JLabel("Icon file:"))
        // The icon text field and its chooser button share one chooser panel, which fills the
        // single growing cell of the row.
        HelpUtil.addWithHelp(FileChooserUtil.createChooserPanel(dialog.componentFactory.createComponent(iconFileField), iconChooserButton), "growx|", this, "An optional icon file (*.icns) for the file association on macOS. If empty, a default icon will be used.")
        add(JLabel("Role:"))
        HelpUtil.addWithHelp(roleDropDown, "growx|", this, "The role the application can take for this file type")
        add(JLabel("Handler rank:"))
        HelpUtil.addWithHelp(handlerRankDropDown, "growx|", this, "The rank that the association will take for this file type")
        // The note starts a new row after a paragraph gap and spans both columns. "w 100" sets its
        // preferred width to 100 pixels, and grow lets it stretch to the row.
        add(InfoLabel("Add a file association to the Info.plist file of the launcher."), "newline para, spanx, grow, w 100")
    }

    override fun clearValue() {
        extensionField.text = ""
        descriptionField.text = ""
        iconFileField.text = ""
        // The role default comes from FileAssociation.DEFAULT_ROLE, the rank default from
        // HandlerRank.DEFAULT.
        roleDropDown.setSelectedValue(FileAssociation.DEFAULT_ROLE)
        handlerRankDropDown.setSelectedValue(HandlerRank.DEFAULT)
    }

    /**
     * The && short-circuits, so the description is validated only once the extension passes.
     */
    override fun isInputValid() = validateField(extensionField, "an extension") && validateField(descriptionField, "a description")

    companion object {
        const val EXTENSION_TEXT_FIELD_NAME = "extensionTextField"
        const val DESCRIPTION_TEXT_FIELD_NAME = "descriptionTextField"
        const val ICON_FILE_TEXT_FIELD_NAME = "iconFileTextField"
        const val ICON_CHOOSER_BUTTON_NAME = "iconChooserButton"
        const val ROLE_DROP_DOWN_NAME = "roleDropDown"
        const val HANDLER_RANK_DROP_DOWN_NAME = "handlerRankDropDown"
    }
}
