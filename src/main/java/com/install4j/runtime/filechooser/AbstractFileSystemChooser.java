/*
 * Turns Swing's file chooser into a fluent builder. Each setup method changes the chooser and
 * returns it typed as the concrete subclass, and select then shows the dialog over the stored
 * parent. Question check boxes stack in an accessory panel created on first use, and approval can
 * be held back until an existing file is chosen.
 */
package com.install4j.runtime.filechooser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser set up by chained calls and shown with select. Questions appear as check boxes
 * below the file list.
 */
public abstract class AbstractFileSystemChooser<T extends AbstractFileSystemChooser<T>> extends JFileChooser {
    private Component parent;
    private JPanel questionPanel;
    private boolean mustExist;

    @SuppressWarnings("unchecked")
    private T self() {
        // The unchecked cast holds because subclasses pass themselves as T, as DirectoryChooser
        // and FileChooser do.
        return (T)this;
    }

    public T parent(Component parent) {
        this.parent = parent;
        return self();
    }

    public T currentDirectory(File directory) {
        setCurrentDirectory(directory);
        return self();
    }

    public T title(String title) {
        setDialogTitle(title);
        return self();
    }

    public T addFileFilter(FileFilter filter) {
        addChoosableFileFilter(filter);
        // Also makes the filter the active one, so the last filter added is the one selected.
        setFileFilter(filter);
        return self();
    }

    public T addFileChooserQuestion(FileChooserQuestion question) {
        if (questionPanel == null) {
            questionPanel = new JPanel();
            questionPanel.setLayout(new BoxLayout(questionPanel, BoxLayout.Y_AXIS));
            setAccessory(new JPanel(new BorderLayout()));
            getAccessory().add(questionPanel, BorderLayout.SOUTH);
        }
        questionPanel.add(question.getCheckBox());
        return self();
    }

    /**
     * With mustExist, only existing files can be approved.
     */
    public T mustExist(boolean mustExist) {
        this.mustExist = mustExist;
        return self();
    }

    @Override
    public void approveSelection() {
        if (mustExist && (getSelectedFile() == null || !getSelectedFile().exists())) {
            // Returning without calling super keeps the dialog open, for example when the user
            // types the name of a file that does not exist.
            return;
        }
        super.approveSelection();
    }

    /**
     * Shows the dialog; false if the user canceled.
     */
    public boolean select() {
        // Null approve text leaves the dialog type unchanged. Cancelling, closing the window or an
        // error all give a result other than APPROVE_OPTION, and so false.
        return showDialog(parent, null) == APPROVE_OPTION;
    }
}
