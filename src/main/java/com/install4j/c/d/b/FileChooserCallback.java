/*
 * Callback through which file fields and lists ask the user for an existing file or a new file.
 */
package com.install4j.c.d.b;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Chooses existing or new files for a file list or field; null means the user cancelled.
 */
public interface FileChooserCallback {
    @Nullable
    File chooseFile(ActionEvent e);

    /**
     * Wraps the single choice, so a cancel yields an empty list and never null.
     */
    default Collection<File> chooseFiles(ActionEvent e) {
        File file = chooseFile(e);
        return file == null ? List.of() : List.of(file);
    }

    @Nullable
    File newFile(ActionEvent e);
}
