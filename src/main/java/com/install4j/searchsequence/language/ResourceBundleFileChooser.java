/*
 * Supplies the open and save dialogs that LanguageSelector hands to its localization file cell
 * editor, both filtered to the same resource bundle extensions.
 */
package com.install4j.searchsequence.language;

import com.install4j.gui.ProjectContext;
import com.install4j.c.d.b.FileChooserCallback;
import com.install4j.c.d.b.FileDialogs;

import java.awt.event.ActionEvent;
import java.io.File;

public class ResourceBundleFileChooser implements FileChooserCallback {
    /**
     * Both dialogs offer these extensions.
     */
    private static final String[] FILE_EXTENSIONS = new String[]{"properties", "utf8"};

    /**
     * Set once in the constructor and passed to both dialog calls.
     */
    private ProjectContext frame;

    public ResourceBundleFileChooser(ProjectContext frame) {
        this.frame = frame;
    }

    @Override
    public File chooseFile(ActionEvent e) {
        // Returns the file the open dialog yields; a new bundle goes through newFile instead.
        return FileDialogs.showOpenDialog(frame, frame, "Choose resource bundle file", FILE_EXTENSIONS, "Resource bundles");
    }

    @Override
    public File newFile(ActionEvent e) {
        // The extra "utf8" argument applies only when creating a new file.
        return FileDialogs.showSaveDialog(frame, frame, "New resource bundle file", FILE_EXTENSIONS, "Resource bundles", "utf8");
    }
}
