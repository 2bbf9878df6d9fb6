/*
 * Chooser callback for the image selector that opens a PNG-filtered dialog for choosing several
 * files at once. The single-file method throws UnsupportedOperationException, and newFile returns
 * null.
 */
package com.install4j.gui.icon;

import com.install4j.gui.ProjectContext;
import com.install4j.c.d.b.FileDialogs;
import com.install4j.c.d.b.FileChooserCallback;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collection;

public class PngFileChooser implements FileChooserCallback {
    private static final String[] PNG_EXTENSIONS = new String[]{"png"};
    private Component parent;
    private ProjectContext project;

    public PngFileChooser(Component parent, ProjectContext project) {
        this.parent = parent;
        this.project = project;
    }

    @Override
    public File chooseFile(ActionEvent e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<File> chooseFiles(ActionEvent e) {
        // The dialog title asks for square images, but nothing here checks their dimensions.
        return FileDialogs.chooseFiles(parent, project, "Choose PNG image files with quadratic dimensions", PNG_EXTENSIONS, "PNG files");
    }

    @Override
    public File newFile(ActionEvent e) {
        return null;
    }
}
