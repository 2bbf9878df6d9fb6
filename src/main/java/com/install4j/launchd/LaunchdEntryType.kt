/*
 * Lists the two launchd entry kinds offered by LaunchdEntriesPanel, pairing each with the config
 * class it creates and the form panel that edits it.
 */
package com.install4j.launchd

import com.install4j.config.macos.LaunchdService
import com.install4j.editor.model.EntryType
import com.install4j.editor.model.FormPanel
import com.install4j.dsl.annotations.ConfigSection

enum class LaunchdEntryType(private val displayName: String, private val configComponentClass: Class<out ConfigSection>, private val entryPanelClass: Class<out FormPanel>) : EntryType {
    LAUNCH_AGENT("Launch Agent", LaunchdService.Agent::class.java, LaunchAgentPanel::class.java),
    LAUNCH_DAEMON("Launch Daemon", LaunchdService.Daemon::class.java, LaunchDaemonPanel::class.java);

    override fun getConfigClass(): Class<out ConfigSection> {
        return configComponentClass
    }

    override fun getPanelClass(): Class<out FormPanel> {
        return entryPanelClass
    }

    /**
     * The key is the constant name, such as LAUNCH_AGENT, while toString gives the display name.
     * Renaming a constant therefore changes its key.
     */
    override fun getKey(): String {
        return name
    }

    override fun toString(): String {
        return displayName
    }
}
