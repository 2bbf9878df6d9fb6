/*
 * Lets a Swing file chooser show only folders and project files.
 */
package com.install4j.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows directories and project files (*.install4j) in file choosers.
 */
public class ProjectFileFilter extends FileFilter {
    @Override
    public boolean accept(File file) {
        // Folders pass so the user can browse into them, and the suffix test is case-sensitive.
        return file.isDirectory() || file.getName().endsWith(".install4j");
    }

    @Override
    public String getDescription() {
        return "install4j projects (*.install4j)";
    }
}
