/*
 * Lets the user add file or directory paths through an install4j chooser and keeps them as path
 * strings in the inherited element list. doAdd picks the chooser type, opens it with
 * multi-selection, remembers the directory after approval and passes each chosen file to addFile.
 * addFile converts, inserts, re-sorts and selects the path. setFiles loads paths without marking a
 * change, and getFiles returns a copy.
 */
package com.welneria.internal.gui.selector.files;

import com.welneria.internal.gui.selector.list.ListSelector;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.FileSystemChooserType;
import com.install4j.runtime.filechooser.MultiFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * List of file or directory paths; the add action opens a chooser. Unless the list is not
 * sortable, paths are kept in alphabetical order.
 */
public abstract class FileListSelector extends ListSelector<String> {

    protected FileListSelector(JComponent parentComponent) {
        super(parentComponent);
    }

    /**
     * Name of one entry in the add action's description, like "native library directory".
     */
    protected abstract String getItemDescription();

    protected FileSystemChooserType getChooserType() {
        return FileSystemChooserType.FILES;
    }

    @Nullable
    protected MultiFileFilter getFileFilter() {
        return null;
    }

    @Nullable
    protected abstract File getCurrentDirectory();

    protected abstract void setCurrentDirectory(File directory);

    protected FileChooser createFileChooser() {
        return new FileChooser();
    }

    protected DirectoryChooser createDirectoryChooser() {
        return new DirectoryChooser();
    }

    /**
     * Maps a chosen file to the file that is listed.
     */
    protected File convertFile(File file) {
        return file;
    }

    protected boolean isSortable() {
        return true;
    }

    @NotNull
    @Override
    protected String getAddActionDescription() {
        return "Add " + getItemDescription();
    }

    @Override
    public void doAdd() {
        // Any type other than DIRECTORIES, including the default FILES, opens a file chooser.
        JFileChooser chooser = getChooserType() == FileSystemChooserType.DIRECTORIES ? createDirectoryChooser() : createFileChooser();
        if (getFileFilter() != null) {
            chooser.setFileFilter(getFileFilter());
        }
        chooser.setCurrentDirectory(getCurrentDirectory());
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(getParentComponent()) == JFileChooser.APPROVE_OPTION) {
            // The directory is stored only on approval, so a cancelled dialog keeps the previous
            // start directory.
            setCurrentDirectory(chooser.getCurrentDirectory());
            for (File file : chooser.getSelectedFiles()) {
                // Each file is added and selected in turn, so with several files the last one ends
                // up selected and modified runs once per file.
                addFile(file);
            }
        }
    }

    protected void addFile(File file) {
        String path = convertFile(file).getPath();
        List<String> paths = getElements();
        // No check for an equal path is made here: a second copy is added, and setSelectedElement
        // then selects the first equal entry.
        paths.add(path);
        if (isSortable()) {
            // Case-insensitive order turns "b.jar", "A.jar", "c.jar" into "A.jar", "b.jar",
            // "c.jar".
            paths.sort(String.CASE_INSENSITIVE_ORDER);
        }
        setElements(paths);
        setSelectedElement(path);
        modified();
    }

    public void setFiles(List<String> paths) {
        // The caller's list is copied before sorting, so it stays unchanged.
        List<String> files = new ArrayList<>(paths);
        if (isSortable()) {
            files.sort(String.CASE_INSENSITIVE_ORDER);
        }
        setElements(files);
    }

    public List<String> getFiles() {
        return getElements();
    }
}
