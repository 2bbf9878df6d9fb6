/*
 * Edits one module entry through a text field of comma-separated module names and an exclude
 * checkbox, loaded from and saved to a JreModules.Module. The chooser button reads the project's
 * jreBundles setting: a directory source is listed directly, while any other source is first
 * located through JdkResolver. The collected jar names fill a multi-select dialog, and the chosen
 * names are written back into the text field. A null name list shows a warning instead of the
 * dialog, which is built on first use and then reused.
 */
package com.install4j.jdk.ui

import com.welneria.internal.gui.FileChooserUtil
import com.welneria.internal.gui.HelpUtil
import com.welneria.internal.gui.InfoLabel
import com.welneria.internal.gui.ListSelectionDialog
import com.welneria.internal.gui.ProgressRunner
import com.welneria.internal.gui.text.InputTextField
import com.install4j.GuiSupport
import com.install4j.config.settings.JreModules
import com.install4j.editor.model.EntryTypeDialog
import com.install4j.editor.model.FormPanel
import com.install4j.dsl.annotations.BaseConfigProvider
import com.install4j.dsl.annotations.ConfigSection
import com.install4j.dsl.annotations.ProjectFile
import com.install4j.jdk.JdkDirectorySource
import com.install4j.jdk.JdkProvider2
import com.install4j.jdk.JdkResolver
import com.install4j.jdk.WindowJdkCallback
import com.install4j.jdk.jarNames
import com.install4j.config.ProjectConfig
import net.miginfocom.swing.MigLayout
import java.awt.Window
import java.awt.event.ActionEvent
import java.io.File
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities

/**
 * Form for editing a single Module entry: names and the exclude flag.
 */
class ModuleSelectionEditor(val moduleConfig: BaseConfigProvider) : FormPanel() {
    companion object {
        const val MODULE_TEXT_FIELD_NAME = "moduleTextField"
        const val EXCLUDE_CHECK_BOX_NAME = "excludeCheckBox"
        /**
         * Reads ownerWindow, so it may only run once the panel has a window ancestor.
         */
        private fun createChooser(m: ModuleSelectionEditor) = ModuleChooserDialog(m.ownerWindow)
    }

    private val moduleTextField = InputTextField().also { it.name = MODULE_TEXT_FIELD_NAME }
    private val excludeCheckBox = JCheckBox("Exclude modules").also { it.name = EXCLUDE_CHECK_BOX_NAME }
    private val chooserButton = FileChooserUtil.createChooseButton().also {
        it.addActionListener { e -> onChooseClicked(e) }
    }

    private fun onChooseClicked(e: ActionEvent) {
        loadFromJdk()
    }

    /**
     * getWindowAncestor returns null outside a window, and the non-null Window type makes that
     * read throw.
     */
    private val ownerWindow: Window
        get() = SwingUtilities.getWindowAncestor(this)

    /**
     * Created lazily because ownerWindow is only available once the panel sits in a window.
     */
    private val chooser by lazy { createChooser(this) }

    private fun loadFromJdk() {
        // Requires baseConfig to be a ProjectConfig; any other type throws ClassCastException
        // here.
        val jdkSourceConfig = (moduleConfig.baseConfig as ProjectConfig).templates.jreBundles
        // A directory source is listed directly; any other source is resolved first.
        if (jdkSourceConfig is JdkDirectorySource) {
            loadModulesFrom(jdkSourceConfig.directory)
        } else {
            loadModules(jdkSourceConfig)
        }
    }

    private fun loadModulesFrom(file: File) {
        applySelectedModules(jarNames(file))
    }

    private fun loadModules(jdkSource: JdkProvider2?) {
        try {
            // A null result ends the action without a message.
            val jdkResult = JdkResolver.locateJdk(jdkSource ?: return, WindowJdkCallback(chooser.parentWindow), false) ?: return
            // Lists the grandparent of the resolved file, so a file at /opt/jdk/bin/java lists
            // /opt/jdk. A null file gives a null list and therefore the warning.
            applySelectedModules(jdkResult.file?.let { jarNames(it.parentFile.parentFile) })
        } catch (e: ProgressRunner.AbortedException) {
        } catch (e: Exception) {
            // Any other failure is reported with the exception's message.
            GuiSupport.showInfo(this, "Could not determine modules", "There was an error while determining the modules.\n\nThe error message was: ${e.message}", 0)
        }
    }

    private fun applySelectedModules(list: List<String>?) {
        // A null list means the JDK has no modules to list, so a warning is shown instead of the
        // chooser.
        if (list == null) {
            showNonModularWarning()
        } else {
            // Always reloads the items before showing, since the same dialog instance serves every
            // click.
            chooser.setItems(list)
            // The code after this line reads the result once the dialog is closed, relying on the
            // dialog being modal.
            chooser.isVisible = true
            if (!chooser.isCanceled) {
                // Shadows the parameter; from here list holds only the user's selection.
                val list = chooser.selectedItems
                // Joined with "," and no spaces, the form ModuleElementList later splits into
                // separate entries; cancelling leaves the field unchanged.
                moduleTextField.text = list.joinToString(",")
            }
        }
    }

    override fun loadValue(f1: ConfigSection) {
        // Works only on Module entries; any other ConfigSection fails the cast.
        val module = f1 as JreModules.Module
        // The raw name text is shown, so a comma-separated entry appears in one field.
        moduleTextField.text = module.getName(false)
        excludeCheckBox.isSelected = module.isExclude
    }

    override fun saveValue(f1: ConfigSection) {
        val module = f1 as JreModules.Module
        val text = moduleTextField.text
        // Only outer whitespace is trimmed; spaces after inner commas stay.
        module.setName(text.trim())
        module.isExclude = excludeCheckBox.isSelected
    }

    override fun initPanel(entryType: EntryTypeDialog) {
        // Two columns with the second growing, and each row wraps after its last component.
        layout = MigLayout("insets 0, wrap", "[][grow]")
        add(JLabel("Module names:"))
        // The text field is wrapped by the entry type's component factory, with the chooser button
        // beside it.
        add(FileChooserUtil.createChooserPanel(entryType.componentFactory.createComponent(moduleTextField), chooserButton), "growx")
        HelpUtil.addWithHelp(excludeCheckBox, "spanx|wrap unrel", this, "Excluding modules is useful if you have added a \"Default module set\" entry and want to remove selected modules from it.<p>Note that you cannot exclude a module, if it is a dependency of another included module. In that case it will be re-added automatically.</p>")
        add(InfoLabel("Add or exclude one or more module names from the selected JDK separated by commas. Use the chooser button to select modules."), "spanx, grow, w 100")
    }

    override fun clearValue() {
        // Resets both inputs so a new entry starts with no names and not excluded.
        moduleTextField.text = ""
        excludeCheckBox.isSelected = false
    }

    override fun isInputValid(): Boolean {
        // The field is named "a module name" in validateField, which decides what text is
        // acceptable.
        return validateField(moduleTextField, "a module name")
    }

    override fun createConfig(e1: ProjectFile): JreModules.Module {
        // The new entry is bound to the given project file.
        return JreModules.Module(e1)
    }

    class ModuleChooserDialog(parentWindow: Window) : ListSelectionDialog<String>(parentWindow, emptyList<String>(), "Select Modules", "Select one or more JDK modules:", 350, 450) {
        override fun setItems(list: List<String>) {
            // Items are replaced on every call, so modules from a previously chosen JDK do not
            // remain.
            listModel.removeAllElements()
            // Items keep the order of the given list.
            list.forEach { listModel.addElement(it) }
        }

        override fun getSelectionMode(): Int {
            // Lets the user pick several modules, including non-adjacent ones.
            return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        }
    }
}
