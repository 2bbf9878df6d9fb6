/*
 * Two kinds of selection, plain files or directories, as a simple enum.
 */
package com.install4j.runtime.filechooser;

/**
 * What a file system chooser selects.
 */
public enum FileSystemChooserType {
    FILES,
    DIRECTORIES
}
