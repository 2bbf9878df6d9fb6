/*
 * Chooser limited to directories; create gives a new instance to start the chained setup calls.
 */
package com.install4j.runtime.filechooser;

/**
 * File chooser that selects a single directory.
 */
public class DirectoryChooser extends AbstractFileSystemChooser<DirectoryChooser> {
    public static DirectoryChooser create() {
        return new DirectoryChooser();
    }

    public DirectoryChooser() {
        setFileSelectionMode(DIRECTORIES_ONLY);
    }
}
