package com.install4j.runtime.filechooser;

import javax.swing.JFileChooser;

/**
 * File chooser that selects a single directory.
 */
public class DirectoryChooser extends JFileChooser {
    public DirectoryChooser() {
        setFileSelectionMode(DIRECTORIES_ONLY);
    }
}
