/*
 * Builds the form that edits one FileAssociation: a launcher picker, fields for extension,
 * description, MIME type and extra parameters, an open-is-safe checkbox and a custom-icon section.
 * initPanel must run first, because it creates the lateinit combo and icon section that every
 * other override uses. The launcher list comes from the project, which is reached by casting the
 * dialog to FileAssociationDialog, and launchers installed as services are left out. loadValue and
 * saveValue copy the same values between the widgets and the config, and isInputValid blocks
 * saving when a required value is missing.
 */
package com.install4j.association.ui

import com.welneria.internal.gui.HelpUtil
import com.welneria.internal.gui.InfoLabel
import com.welneria.internal.gui.renderers.StyledCellRenderer
import com.welneria.internal.gui.text.VariableTextField
import com.welneria.internal.util.ModificationListener
import com.install4j.GuiSupport
import com.install4j.config.ConfigPaths
import com.install4j.config.launcher2.FileAssociation
import com.install4j.dsl.annotations.ConfigSection
import com.install4j.dsl.annotations.ProjectFile
import com.install4j.editor.model.EntryTypeDialog
import com.install4j.editor.model.FormPanel
import com.install4j.gui.ProjectContext
import com.install4j.gui.icon.ImageFileSelector
import com.jidesoft.swing.StyledLabelBuilder
import net.miginfocom.swing.MigLayout
import java.awt.Color
import java.io.File
import javax.swing.DefaultComboBoxModel
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList

/**
 * Pairs a checkbox with an image file selector, which is enabled only while the box is ticked.
 * Paths are strings on the config side but File objects inside the selector.
 */
private class FileAssociationIconEditor(val frame: ProjectContext) {

    private val customIconCheckBox = JCheckBox("Use custom icon for this association")

    /**
     * The file chooser opens over the project's main window.
     */
    private val iconFileList = ImageFileSelector(frame, frame.frame, IconListChangeListener())

    /**
     * The box starts unticked, so the direct call disables the file list at first; the listener
     * then keeps it in step with each user toggle.
     */
    init {
        customIconCheckBox.addActionListener { updateEnabled() }
        updateEnabled()
    }

    /**
     * updateEnabled is called explicitly because setting isSelected in code does not fire the
     * action listener.
     */
    fun setIconState(customized: Boolean, iconImageFiles: List<String>) {
        customIconCheckBox.isSelected = customized
        // Each path string becomes a File, for example "icons/a.png" becomes File("icons/a.png"),
        // and getIconPaths turns them back with getPath.
        iconFileList.setFiles(iconImageFiles.map(::File).toTypedArray())
        updateEnabled()
    }

    fun isCustomIconSelected(): Boolean = customIconCheckBox.isSelected

    fun getIconPaths(): List<String> = iconFileList.files.map(File::getPath)

    fun layoutIn(panel: FormPanel) {
        HelpUtil.addWithHelp(
            customIconCheckBox,
            "spanx 2",
            panel,
            "When unchecked, the launcher's own icon is used for files of this type. " +
                    "\nWhen checked, the PNG files below are written into the MSIX package as the shell icon for this association.\n" +
                    "<p>Provide a single source PNG (256x256 px recommended) and install4j will generate the MSIX target-size variants \n" +
                    "(16, 20, 24, 30, 32, 36, 40, 44, 48, 60, 64, 72, 80, 96, 256 px). To control individual sizes yourself, add additional \n" +
                    "PNGs at the desired target sizes.</p>"
        )
        // Spans both columns of the form's MigLayout and stretches horizontally.
        panel.add(iconFileList, "spanx 2, growx")
    }

    private fun updateEnabled() {
        iconFileList.setEnabled(customIconCheckBox.isSelected)
    }

    /**
     * Selector changes are ignored here; the paths are only read when the form is saved or
     * validated.
     */
    private class IconListChangeListener : ModificationListener {
        override fun modified() {}
    }
}

/**
 * One launcher entry in the combo. toString gives its text form: FileTypeItem("L1", "Main")
 * becomes "Main [L1]", and a blank name gives just "L1".
 */
internal data class FileTypeItem(val id: String, val displayName: String) {
    override fun toString(): String = if (displayName.isBlank()) id else "$displayName [$id]"
}

private class FileTypeCellRenderer : StyledCellRenderer() {
    override fun renderItem(
        builder: StyledLabelBuilder,
        list: JList<*>?,
        value: Any?,
        index: Int,
        isSelected: Boolean,
        hasFocus: Boolean
    ) {
        // Values that are not FileTypeItem, including null, render nothing.
        if (value !is FileTypeItem) return
        // The id is always shown when the name is blank; otherwise it is shown only when the
        // show-ids setting is on.
        val showId = value.displayName.isBlank() || ConfigPaths.getInstance().isShowIds()
        // Index -1 is the closed combo's display. A selected row inside the open list gets a null
        // color, so it keeps the default foreground; every other case uses gray.
        val grayColor = if (isSelected && index > -1) null else GRAY
        if (value.displayName.isNotBlank()) {
            builder.add(value.displayName)
            // The space separates the name from the bracketed id only when both are shown.
            if (showId) {
                builder.add(" ")
            }
        }
        if (showId) {
            builder.add("[", grayColor)
            builder.add(value.id, grayColor)
            builder.add("]", grayColor)
        }
    }
}

class FileAssociationPanel : FormPanel() {

    /**
     * Both are assigned in initPanel because they need the dialog passed there; using them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var launcherCombo: JComboBox<FileTypeItem>
    private lateinit var iconSection: FileAssociationIconEditor

    private val extensionField = VariableTextField()
    private val descriptionField = VariableTextField()
    private val mimeTypeField = VariableTextField()
    private val parametersField = VariableTextField()
    private val smartScreenCheckBox = JCheckBox("Mark as safe to open without a SmartScreen prompt")

    override fun loadValue(config: ConfigSection) {
        val assoc = config as FileAssociation
        // If the stored id is not in the list, for example because that launcher now runs as a
        // service, the combo falls back to the first item.
        selectItem(launcherCombo, assoc.launcherId)
        extensionField.text = assoc.getExtension(false)
        descriptionField.text = assoc.getDescription(false)
        mimeTypeField.text = assoc.getMimeType(false)
        parametersField.text = assoc.getAdditionalParameters(false)
        smartScreenCheckBox.isSelected = assoc.isOpenIsSafe
        iconSection.setIconState(assoc.isCustomizeIcon, assoc.iconImageFiles)
    }

    override fun saveValue(config: ConfigSection) {
        val assoc = config as FileAssociation
        // An empty combo stores an empty string as the launcher id.
        assoc.launcherId = getSelectedId(launcherCombo)
        assoc.setExtension(extensionField.text)
        assoc.setDescription(descriptionField.text)
        assoc.setMimeType(mimeTypeField.text)
        assoc.setAdditionalParameters(parametersField.text)
        assoc.setOpenIsSafe(smartScreenCheckBox.isSelected)
        assoc.isCustomizeIcon = iconSection.isCustomIconSelected()
        // The selector's paths are handed over as a new mutable list, and they are saved even when
        // the custom-icon box is unticked.
        assoc.setIconImageFiles(iconSection.getIconPaths().toMutableList())
    }

    /**
     * A new config starts with whichever launcher is selected at the moment, or with an empty id
     * if the combo has no items.
     */
    override fun createConfig(projectFile: ProjectFile): FileAssociation =
        FileAssociation(projectFile).apply {
            launcherId = getSelectedId(launcherCombo)
        }

    override fun initPanel(transferKeys: EntryTypeDialog) {
        // The combo and icon section are built before any add call, since the layout below places
        // them.
        launcherCombo = createTypeModel(transferKeys)
        iconSection = FileAssociationIconEditor(getFrame2(transferKeys))
        // Two columns, with labels first and growing fields second; wrap starts a new row after
        // every second component.
        layout = MigLayout("insets 0, wrap", "[][grow]")

        add(JLabel("Launcher:"))
        HelpUtil.addWithHelp(
            launcherCombo,
            "growx|",
            this,
            "The launcher invoked when the user opens a file with this extension. The absolute path is appended to the " +
                    "launcher's command line, after any additional parameters below." + LAUNCHER_HELP_TEXT
        )

        add(JLabel("Extension:"))
        HelpUtil.addWithHelp(
            transferKeys.getComponentFactory().createComponent(extensionField),
            "growx|",
            this,
            "The file extension without the leading dot. Multiple extensions can be separated with a comma."
        )

        add(JLabel("Description:"))
        HelpUtil.addWithHelp(
            transferKeys.getComponentFactory().createComponent(descriptionField),
            "growx|",
            this,
            "A description that is presented to the user for the file association."
        )

        add(JLabel("MIME type:"))
        HelpUtil.addWithHelp(
            transferKeys.getComponentFactory().createComponent(mimeTypeField),
            "growx|",
            this,
            "Optional MIME content type, e.g. <tt>application/x-foo</tt>. Leave empty if the file format has no registered MIME type."
        )

        add(JLabel("Additional parameters:"))
        HelpUtil.addWithHelp(
            transferKeys.getComponentFactory().createComponent(parametersField),
            "growx|",
            this,
            "Extra command-line arguments passed before the file path when the launcher is invoked via this association." +
                    "<p>Arguments are separated by spaces. To include an argument that contains a space, wrap it in double quotes, e.g. " +
                    "<tt>--profile \"My Project\" --open</tt>. A literal double-quote character inside a quoted argument is written as " +
                    "<tt>\\\"</tt>.</p>"
        )

        // The empty label fills the label column so the checkbox lines up with the fields, and
        // "wrap unrel" leaves an unrelated-size gap after the row.
        add(JLabel(""))
        add(smartScreenCheckBox, "growx, wrap unrel")

        // The icon rows come after the checkbox and span both columns.
        iconSection.layoutIn(this)

        // "newline para" starts a new row after a paragraph gap, and spanx lets the note cover
        // both columns.
        add(
            InfoLabel("Adds a file association entry to the MSIX manifest. Registered when the package is installed."),
            "newline para, spanx, grow, w 100"
        )
    }

    override fun clearValue() {
        // This guard is needed because setSelectedIndex(0) on an empty model throws
        // IllegalArgumentException.
        if (launcherCombo.model.size > 0) {
            launcherCombo.setSelectedIndex(0)
        }
        extensionField.text = ""
        descriptionField.text = ""
        mimeTypeField.text = ""
        parametersField.text = ""
        smartScreenCheckBox.isSelected = false
        // Resetting to unticked with no files also disables the file list.
        iconSection.setIconState(false, emptyList())
    }

    /**
     * The checks run in form order and stop at the first failure, so each attempt reports only one
     * problem.
     */
    override fun isInputValid(): Boolean {
        // An empty id means nothing is selected, for example when every launcher is a service and
        // the combo is empty.
        if (getSelectedId(launcherCombo).isEmpty()) {
            launcherCombo.requestFocus()
            return false
        }
        if (!validateField(extensionField, "an extension")) return false
        if (!validateField(descriptionField, "a description")) return false
        // A ticked custom-icon box needs at least one file, while an unticked box passes even when
        // files are listed.
        if (iconSection.isCustomIconSelected() && iconSection.getIconPaths().isEmpty()) {
            GuiSupport.showMessage(
                this,
                "Please add at least one PNG icon file.",
                null,
                2
            )
            return false
        }
        return true
    }

}

/**
 * Color of the bracketed id text that FileTypeCellRenderer draws.
 */
private val GRAY = Color(128, 128, 128)

private const val LAUNCHER_HELP_TEXT =
    "<p>If the launcher uses single-instance mode, subsequent invocations reach the running process via the " +
            "<a href=\"install4j.api.launcher\">StartupNotification API</a> instead of starting a new process.</p>"

/**
 * Selects the first item whose id equals itemId, or else the first item, and leaves an empty model
 * unchanged. With ids [A, B], "B" selects index 1 and "Z" selects index 0.
 */
internal fun selectItem(box: JComboBox<FileTypeItem>, itemId: String) {
    val model = box.model
    for (index in 0 until model.size) {
        if (model.getElementAt(index).id == itemId) {
            box.selectedIndex = index
            return
        }
    }
    if (model.size > 0) {
        box.selectedIndex = 0
    }
}

/**
 * Returns "" when nothing is selected or when the selection is not a FileTypeItem.
 */
internal fun getSelectedId(box: JComboBox<FileTypeItem>): String =
    (box.selectedItem as? FileTypeItem)?.id ?: ""

/**
 * Builds the launcher combo from the project's launchers in their listed order. Service launchers
 * are skipped, and the custom renderer is installed for display.
 */
internal fun createTypeModel(transferKeys: EntryTypeDialog): JComboBox<FileTypeItem> {
    val frame = getFrame2(transferKeys)
    val launchers = frame.getProject().getLaunchers().getItems()
    val items = launchers
        .filter { !it.isInstalledAsService }
        .map { FileTypeItem(it.id, it.getName(false)) }
        .toTypedArray()

    return JComboBox<FileTypeItem>(DefaultComboBoxModel<FileTypeItem>(items)).apply {
        renderer = FileTypeCellRenderer()
    }
}

/**
 * transferKeys must be a FileAssociationDialog; its getPage returns the owning page,
 * whose frame is used here.
 */
private fun getFrame2(transferKeys: EntryTypeDialog): ProjectContext =
    (transferKeys as FileAssociationDialog)
        .getPage()
        .getFrame()
        .getContext()
