/*
 * Supplies file and directory choosers, letting callers require an existing file or show files
 * while choosing a directory.
 */
package com.install4j.gui.launcher;

import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;

public interface ChooserFactory {

    FileChooser createFileChooser(boolean fileMustExist);

    DirectoryChooser createDirectoryChooser(boolean showFiles);

}
