/*
 * Dialog for choosing between launch agent and launch daemon entries, parented to the window that
 * holds configPanel. createEntryTypePanel returns configPanel so that entry panels can reach its
 * project context.
 */
package com.install4j.launchd

import com.install4j.editor.model.EntryTypeDialog
import javax.swing.SwingUtilities
import kotlin.enums.EnumEntries

class LaunchdEntriesPanel(private val configPanel: LaunchdConfigPanel) : EntryTypeDialog(SwingUtilities.getWindowAncestor(configPanel), configPanel.frame.context, configPanel.frame.context) {
    override fun getEntryTypes(): EnumEntries<LaunchdEntryType> = LaunchdEntryType.entries

    override fun getTitleText(): String = "Define Launch Agents and Daemons"

    override fun getFrameWidth(): Int = 600

    init {
        initComponents()
    }

    fun createEntryTypePanel() = configPanel
}
