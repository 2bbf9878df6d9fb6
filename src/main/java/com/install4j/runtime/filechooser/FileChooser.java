/*
 * Chooser limited to plain files; create gives a new instance to start the chained setup calls.
 */
package com.install4j.runtime.filechooser;

/**
 * File chooser that selects a single file.
 */
public class FileChooser extends AbstractFileSystemChooser<FileChooser> {
    public static FileChooser create() {
        return new FileChooser();
    }

    public FileChooser() {
        setFileSelectionMode(FILES_ONLY);
    }
}
