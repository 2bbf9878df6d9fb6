package com.install4j.runtime.filechooser;

import javax.swing.JFileChooser;

/**
 * File chooser that selects a single file.
 */
public class FileChooser extends JFileChooser {
    public FileChooser() {
        setFileSelectionMode(FILES_ONLY);
    }
}
