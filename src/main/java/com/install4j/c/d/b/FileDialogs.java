/*
 * Opens Swing file choosers for a single open, a multiple open and a save. All three are built by
 * createChooser, so they start in the project's base directory with one extension filter.
 * getParent centers them on the given component or on the project's frame. Cancelling gives null
 * or an empty collection.
 */
package com.install4j.c.d.b;

import com.install4j.gui.ProjectContext;

import java.awt.Component;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jetbrains.annotations.Nullable;

/**
 * File dialogs filtered by extension that start in the project's directory.
 */
public class FileDialogs {

    /**
     * @param parent the component the dialog is centered on; otherwise the project's frame is used
     */
    @Nullable
    public static File showOpenDialog(Object parent, ProjectContext project, String title, String[] extensions, String description) {
        JFileChooser chooser = createChooser(project, title, extensions, description);
        return chooser.showOpenDialog(getParent(parent, project)) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    public static Collection<File> chooseFiles(Object parent, ProjectContext project, String title, String[] extensions, String description) {
        JFileChooser chooser = createChooser(project, title, extensions, description);
        chooser.setMultiSelectionEnabled(true);
        // Arrays.asList gives a fixed-size list over the chooser's array, so callers that remove
        // items must copy it first; a cancel gives an immutable empty list.
        return chooser.showOpenDialog(getParent(parent, project)) == JFileChooser.APPROVE_OPTION ? Arrays.asList(chooser.getSelectedFiles()) : List.of();
    }

    /**
     * Appends the default extension if the chosen name has none.
     */
    @Nullable
    public static File showSaveDialog(Object parent, ProjectContext project, String title, String[] extensions, String description, String defaultExtension) {
        JFileChooser chooser = createChooser(project, title, extensions, description);
        if (chooser.showSaveDialog(getParent(parent, project)) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        // Only the file name is checked for a dot, so "setup" with default extension "dmg" becomes
        // "setup.dmg", while "my.app" or ".profile" is kept; the default extension is passed
        // without its dot.
        return file.getName().contains(".") ? file : new File(file.getPath() + "." + defaultExtension);
    }

    private static JFileChooser createChooser(ProjectContext project, String title, String[] extensions, String description) {
        JFileChooser chooser = new JFileChooser(project.getBaseDirectory());
        chooser.setDialogTitle(title);
        chooser.setFileFilter(new FileNameExtensionFilter(description, extensions));
        return chooser;
    }

    private static Component getParent(Object parent, ProjectContext project) {
        // Anything that is not a Component, null included, falls back to the project's frame.
        return parent instanceof Component ? (Component)parent : project.getFrame();
    }
}
