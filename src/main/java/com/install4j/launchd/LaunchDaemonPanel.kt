/*
 * Edits a launch daemon entry using only the shared executable and identifier fields from
 * LaunchdEntryPanel. It supplies just the daemon config factory and the description shown under
 * the fields.
 */
package com.install4j.launchd

import com.install4j.config.macos.LaunchdService
import com.install4j.dsl.annotations.ProjectFile

class LaunchDaemonPanel : LaunchdEntryPanel() {
    override fun createConfig(configHolder: ProjectFile): LaunchdService.Daemon = LaunchdService.Daemon(configHolder)

    override val description: String
        get() = """Add a launch daemon to the application bundle. Launch daemons run as root and are started when the system boots. 
They typically do not access the user interface.
<p>This is a replacement for the "Install a service" action, which is not recommended for single bundle archives 
because it does not remove the service on uninstallation.</p>"""
}
