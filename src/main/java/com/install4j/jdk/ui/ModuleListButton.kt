/*
 * Base button that, when clicked, first requires a JDK release and then shows the modules a
 * subclass computes in a list dialog. In showModules, a null from determineModules ends the action
 * silently and an empty list triggers showNonModularWarning. A BuildException is turned into an
 * error alert instead of escaping the click handler.
 */
package com.install4j.jdk.ui

import com.welneria.internal.gui.ListSelectionDialog
import com.welneria.internal.gui.WindowUtil
import com.install4j.launcher.AlertDialogs
import com.install4j.jdk.JdkProvider2
import com.install4j.jdk.JdkResolver
import com.install4j.jdk.WindowJdkCallback
import com.install4j.launcher2.BuildException
import java.awt.Window
import javax.swing.JButton

/**
 * Shows the modules determined by [determineModules] in a list dialog.
 */
abstract class ModuleListButton(title: String, val dialogTitle: String, val headerText: String) : JButton(title) {
    init {
        addActionListener {
            // A blank release stops the action before any JDK lookup, so determineModules runs
            // only when a release is set.
            if (jdkRelease.release.isBlank()) {
                AlertDialogs.showInfo(this, "No JDK release configured", "The available modules are determined from the selected JDK. Please select a JDK release first.", 2)
            } else {
                showModules()
            }
        }
    }

    protected abstract fun determineModules(): List<String>?
    protected abstract val jdkRelease: JdkProvider2

    protected fun findJdk() = JdkResolver.locateJdk(jdkRelease, WindowJdkCallback(WindowUtil.getActiveWindow()), false)

    protected open fun showModules() {
        try {
            val modules: List<String> = determineModules() ?: return

            if (modules.isEmpty()) {
                showNonModularWarning()
            } else {
                val dialog = ModuleListDialog(modules, WindowUtil.getActiveWindow(), dialogTitle, headerText)
                dialog.isVisible = true
            }

        } catch (e: BuildException) {
            AlertDialogs.showInfo(this, "Error determining modules", e.message, 0)
        }

    }


    /**
     * The list is shown at 400 by 500 with search turned off. Only OK is offered, because init
     * hides the cancel button.
     */
    private class ModuleListDialog(modules: List<String>, owner: Window, dialogTitle: String, headerText: String) : ListSelectionDialog<String>(owner, modules, dialogTitle, headerText, 400, 500) {
        override fun isSearchable() = false

        override fun isOkVisible() = true

        init {
            cancelButton.isVisible = false
        }
    }

}
