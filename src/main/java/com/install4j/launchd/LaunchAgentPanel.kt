/*
 * Edits a launch agent entry. It adds an arguments field and a Hide in Dock checkbox to the
 * executable and identifier fields from LaunchdEntryPanel. Each override calls the superclass
 * first, so the shared fields are loaded, saved, cleared and laid out before the agent-specific
 * ones. As a result the agent rows appear below the identifier row. createConfig supplies a new
 * LaunchdService.Agent for the project file.
 */
package com.install4j.launchd

import com.welneria.internal.gui.HelpUtil
import com.welneria.internal.gui.text.VariableTextField
import com.install4j.config.macos.LaunchdService
import com.install4j.editor.model.EntryTypeDialog
import com.install4j.dsl.annotations.ConfigSection
import com.install4j.dsl.annotations.ProjectFile
import javax.swing.JCheckBox
import javax.swing.JLabel

class LaunchAgentPanel : LaunchdEntryPanel() {
    private val argumentsField = VariableTextField()
    private val hideInDockCheckBox = JCheckBox("Hide in Dock")

    init {
        argumentsField.name = ARGUMENTS_FIELD_NAME
        hideInDockCheckBox.name = HIDE_CHECK_BOX_NAME
    }

    override fun loadValue(element: ConfigSection) {
        super.loadValue(element)
        // Throws ClassCastException for any section that is not an agent; otherwise it smart-casts
        // element for the lines below.
        element as LaunchdService.Agent
        argumentsField.text = element.getArguments(false)
        hideInDockCheckBox.isSelected = element.isHide
    }

    override fun saveValue(element: ConfigSection) {
        super.saveValue(element)
        // Same cast as in loadValue. Because super.saveValue has already run, a non-agent section
        // has its executable and identifier written before the cast fails.
        element as LaunchdService.Agent
        element.setArguments(argumentsField.text)
        element.setHide(hideInDockCheckBox.isSelected)
    }

    override fun layoutFields(detailsPanel: EntryTypeDialog) {
        super.layoutFields(detailsPanel)
        add(JLabel("Arguments:"))
        HelpUtil.addWithHelp(detailsPanel.componentFactory.createComponent(argumentsField), "growx|", this, "A space-separated list of optionally quoted arguments that will be passed to the executable when it is started by launchd.")
        // The checkbox has no label in the first column, so spanx lets it take both columns of the
        // layout.
        HelpUtil.addWithHelp(hideInDockCheckBox, "spanx, growx|", this, "If this option is selected, the application will be started without a Dock icon and menu bar.\nThis is useful for background applications that only show windows when needed.")
    }

    override fun clearValue() {
        super.clearValue()
        argumentsField.text = ""
        hideInDockCheckBox.isSelected = false
    }

    /**
     * LaunchdEntryPanel.initPanel shows this as the info text beneath the fields.
     */
    override val description: String
        get() = """Add a launch agent to the application bundle. Launch agents run as the user and are started when the user logs in.
 They have access to the user interface.
 <p>This is a replacement for the "Add a startup executable" action, which is not recommended for single bundle archives 
because it does not remove the launch agent on uninstallation.</p>"""

    override fun createConfig(configHolder: ProjectFile): LaunchdService.Agent = LaunchdService.Agent(configHolder)

    companion object {
        const val HIDE_CHECK_BOX_NAME = "hideCheckBox"
        const val ARGUMENTS_FIELD_NAME = "argumentsTextField"
    }
}
