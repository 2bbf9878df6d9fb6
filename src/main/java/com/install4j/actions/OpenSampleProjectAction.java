/*
 * Open action that starts the chooser in a given sample directory and first installs the sample
 * projects if that directory does not exist. Its hooks return fixed texts and the default icon,
 * give no large icon, and leave the chosen directory unrecorded. The copy runs under a progress
 * dialog, and errors are shown to the user.
 */
package com.install4j.actions;

import com.welneria.internal.gui.CommonIcons;
import com.welneria.internal.gui.ProgressRunner;
import com.welneria.internal.io.FileUtil;
import com.install4j.GuiSupport;
import com.install4j.Install4JApplication;
import com.install4j.gui.ProjectContext;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;

public class OpenSampleProjectAction extends OpenFileAction {

    private File sampleDirectory;

    public OpenSampleProjectAction(ProjectContext frame, File sampleDirectory) {
        super(frame);
        this.sampleDirectory = sampleDirectory;
    }

    @Override
    protected String getName() {
        return "Open Sample Project";
    }

    @Override
    protected String getDescription() {
        return "Open a sample project";
    }

    @Override
    protected Icon getSmallIcon() {
        return CommonIcons.DEFAULT;
    }

    @Override
    protected Icon getLargeIcon() {
        return null;
    }

    @Override
    protected File getInitialDirectory() {
        return sampleDirectory;
    }

    @Override
    protected void saveDirectory(String directory) {
        // the sample directory is not stored as the last used directory
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The check is on the directory passed in, but the copy targets the user samples directory
        // reported by the application.
        if (!sampleDirectory.exists()) {
            try {
                ProgressRunner.runWithProgress("Installing sample projects ...", getFrame().getFrame(), () -> {
                    File sampleDir = Install4JApplication.getInstance().getSamplesDirectory();
                    File userSamplesDirectory = Install4JApplication.getInstance().getUserSamplesDirectory();
                    // mkdirs also returns false when the directory already exists, so an existing
                    // target is reported here as an error.
                    if (!userSamplesDirectory.mkdirs()) {
                        throw new IOException("Cannot create directory " + userSamplesDirectory);
                    }
                    FileUtil.copyDirectory(sampleDir, userSamplesDirectory, true);
                    return null;
                });
            } catch (Exception e) {
                GuiSupport.showInfo(getFrame().getFrame(), "Error installing sample project",
                        "There was an error while installing the sample projects." +
                                "\n\nThe error message was: " + e.getMessage(), 0);
            }
        }
        // Runs whether or not the installation succeeded, so the chooser opens even after an error
        // message.
        super.actionPerformed(event);
    }
}
