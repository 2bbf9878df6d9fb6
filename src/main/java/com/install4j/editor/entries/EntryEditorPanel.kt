/*
 * Base dialog for defining one class-path style entry of a launcher, owned by a PathEntryPanel
 * that supplies its component type, window, editor and file choosers. Beyond the inherited
 * entry-type selection it adds an error-handling section whose fail-on-error check box is loaded
 * from the edited config in onBeforeEdit and written back in onAfterEdit. setFailOnError limits
 * which entry types can be chosen, and the visible types are filtered through the owning panel.
 */
package com.install4j.editor.entries

import com.welneria.internal.gui.HelpUtil
import com.welneria.internal.util.StringUtil
import com.install4j.dsl.annotations.BaseConfigProvider
import com.install4j.dsl.annotations.ClassPathMode
import com.install4j.dsl.annotations.ConfigSection
import com.install4j.dsl.annotations.ProjectFile
import com.install4j.b.b.classpath.FailOnErrorToggle
import com.install4j.variables.ComponentFactory
import com.install4j.editor.model.EntryType
import com.install4j.editor.model.EntryTypeDialog
import com.install4j.gui.launcher.JavaInvocationConfigPanel
import com.install4j.runtime.filechooser.DirectoryChooser
import com.install4j.runtime.filechooser.FileChooser
import java.io.File
import java.util.Locale
import javax.swing.JCheckBox
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

abstract class EntryEditorPanel : EntryTypeDialog {

    private val componentType: ClassPathMode
        get() = entry.componentType

    val entry: PathEntryPanel
    private val failCheckBox: JCheckBox

    /**
     * The context panel is taken from the entry; its editor must implement both ComponentFactory
     * and BaseConfigProvider or the casts fail.
     */
    constructor(configPanel: PathEntryPanel) : this(configPanel, configPanel.context)

    private constructor(entry: PathEntryPanel, contextPanel: JavaInvocationConfigPanel) : super(contextPanel.window, contextPanel.editor as ComponentFactory, contextPanel.editor as BaseConfigProvider) {
        this.entry = entry
        // Both fields are assigned before initDialog, so any override it reaches, such as
        // addExtraSections, already finds the check box and entry set.
        failCheckBox = JCheckBox("Fail if an error occurs with this ${componentType.toString().lowercase(Locale.getDefault())} entry")
        initDialog()
    }

    private fun contextPanel(): JavaInvocationConfigPanel = entry.context

    fun getFileChooser(): FileChooser? = contextPanel().getFileChooser(true)

    fun getDirectoryChooser(): DirectoryChooser? = contextPanel().getDirectoryChooser(true)

    fun setFailOnError(failOnError: Boolean) {
        // Leave a flagged entry type for ARCHIVE, then enable the flagged types only when failOnError is set
        if ((selectedEntryType as ActivatableEntryType).isDirectoryEntry()) {
            // The switch to ARCHIVE happens even when failOnError is true, so a selected directory
            // type is always replaced before the flagged types are toggled.
            selectEntryType(ClassPathEntryType.ARCHIVE)
        }
        ClassPathEntryType.entries.filter { it.isDirectoryEntry() }.forEach { setEntryTypeEnabled(it, failOnError) }
    }

    override fun getFrameWidth(): Int = 500

    override fun getTitleText(): String = "Define ${StringUtil.capitalize(componentType.toString())} Entry"

    abstract override fun getEntryTypes(): List<ActivatableEntryType>

    override fun addExtraSections(panel: JPanel) {
        super.addExtraSections(panel)
        panel.add(createErrorHandlingPanel())
    }

    private fun createErrorHandlingPanel(): JPanel {
        val panel = createTitledPanel("Error Handling", MigLayout("insets 0", "[]"))
        HelpUtil.addWithHelp(failCheckBox, panel, "If selected, an error with this entry will lead to a startup failure when the launcher is executed and an error message will be displayed to the user")
        return panel
    }

    /**
     * The edited config must implement FailOnErrorToggle; otherwise the cast throws before the
     * check box is set.
     */
    override fun onBeforeEdit(config: ConfigSection) {
        super.onBeforeEdit(config)
        failCheckBox.isSelected = (config as FailOnErrorToggle).isFailOnError
    }

    override fun onAfterEdit(config: ConfigSection) {
        super.onAfterEdit(config)
        (config as FailOnErrorToggle).setFailOnError(failCheckBox.isSelected)
    }

    /**
     * A type shows only if the owning panel accepts it and the inherited rules also allow it.
     */
    override fun isEntryTypeVisible(entryType: EntryType): Boolean = entry.acceptsEntryType(entryType) && super.isEntryTypeVisible(entryType)

    /**
     * Relative paths are resolved by the owning panel, so both dialog and panel use one base.
     */
    override fun resolveFile(file: File, projectFile: ProjectFile): File = entry.resolveFile(file, projectFile)
}
