package com.install4j.launchd

import com.install4j.editor.model.EntryTypeDialog
import kotlin.enums.EnumEntries

class LaunchdEntriesPanel(private val configPanel: LaunchdConfigPanel) : EntryTypeDialog(configPanel.projectFile, configPanel.frame, configPanel.frame) {
    /**
     * All launchd entry types, in declaration order.
     */
    override val entryTypes: EnumEntries<LaunchdEntryType>
        get() = LaunchdEntryType.entries

    override val titleText: String
        get() = "Define Launch Agents and Daemons"

    override val frameWidth: Int
        get() = -600

    init {
        initComponents()
    }

    /**
     * LaunchdEntryPanel reaches the project frame through this config panel.
     */
    fun createEntryTypePanel() = configPanel
}
