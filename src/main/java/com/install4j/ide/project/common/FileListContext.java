/*
 * Implements both FileChooserCallback actions with one directory dialog owned by the project
 * frame, and remembers where the user last chose.
 */
package com.install4j.ide.project.common;

import com.install4j.c.d.b.FileChooserCallback;
import com.install4j.gui.ProjectContext;
import com.welneria.internal.gui.FileChooserUtil;

import java.awt.event.ActionEvent;
import java.io.File;

/**
 * Chooses the directories of a file list; the chooser opens in the project's last directory.
 */
public class FileListContext implements FileChooserCallback {
    private final ProjectContext frame;

    public FileListContext(ProjectContext frame) {
        this.frame = frame;
    }

    @Override
    public File chooseFile(ActionEvent e) {
        File directory = FileChooserUtil.chooseDirectory(frame.getFrame(), frame.getLastDirectory(), "Choose directory", null);
        if (directory != null) {
            // Stores the parent, so choosing /a/b makes the next dialog open in /a; choosing a
            // root passes null.
            frame.setLastDirectory(directory.getParentFile());
        }
        return directory;
    }

    @Override
    public File newFile(ActionEvent e) {
        return chooseFile(e);
    }
}
