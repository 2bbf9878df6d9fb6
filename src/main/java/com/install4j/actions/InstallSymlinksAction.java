/*
 * Installs symbolic links for the command line tools by launching a helper application through
 * ApplicationLauncher inside ProgressRunner, then tells the user the outcome. The launcher
 * callback stores the helper's exit value in an ExitStatus, and the progress lambda turns that
 * into a boolean. actionPerformed chooses a success or error dialog from that boolean, and
 * exceptions get a third dialog.
 */
package com.install4j.actions;

import com.welneria.internal.gui.BaseAction;
import com.welneria.internal.gui.CommonIcons;
import com.welneria.internal.gui.ProgressRunner;
import com.welneria.internal.util.ExitStatus;
import com.install4j.GuiSupport;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.gui.ProjectContext;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class InstallSymlinksAction extends BaseAction {

    /**
     * Used only through getFrame(), as the owner of the progress display and of every result
     * dialog.
     */
    private ProjectContext frame;

    public InstallSymlinksAction(ProjectContext frame) {
        super();
        this.frame = frame;
        setLocalizedName("Install Symbolic Links For Command Line Tools");
        putValue(Action.SHORT_DESCRIPTION, "Install symbolic links for all command line tools to /usr/local/bin");
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // runWithProgress returns the lambda's result, which is true only when the helper
            // exited with status 0.
            boolean success = ProgressRunner.runWithProgress("Installing symbolic links ...", frame.getFrame(), () -> {
                // A holder object is used because the anonymous callback can only capture
                // effectively final locals.
                ExitStatus exitStatus = new ExitStatus();
                ApplicationLauncher.launchApplication("7716", null, true, new ApplicationLauncher.Callback() {
                    public void exited(int exitValue) {
                        exitStatus.set(exitValue);
                    }

                    // Nothing needs to happen before shutdown.
                    public void prepareShutdown() {
                    }
                });
                // The exit value is read as soon as launchApplication returns. For example, an
                // exit value of 2 yields false and the error dialog.
                return exitStatus.get() == 0;
            });
            if (success) {
                GuiSupport.showInfo(frame.getFrame(), "Success", "The symbolic links were installed successfully to /usr/local/bin.", 1);
            } else {
                GuiSupport.showInfo(frame.getFrame(), "Error", "There was an error while installing the symbolic links.", 0);
            }
        } catch (Exception e1) {
            // Reached for any exception from the progress runner or the launch, with its message
            // appended. A null message shows as "null".
            GuiSupport.showInfo(frame.getFrame(), "Error launching helper process", "The helper process for installing symbolic links could not be launched." +
                    "\n\nThe error message was: " + e1.getMessage(), 0);
        }

    }
}
