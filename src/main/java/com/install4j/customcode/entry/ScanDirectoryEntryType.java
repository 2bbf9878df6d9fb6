/*
 * Form panel for a scan directory entry. BaseCustomCodeDialog later expands such an entry into one
 * JAR class source for each archive it lists. The panel creates a CustomCode.ScanDirectoryEntry
 * and only checks the text field through validateField.
 */
package com.install4j.customcode.entry;

import com.install4j.config.application.CustomCode;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.editor.model.DirectoryChooserPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Panel for specifying a scan directory
 */
public class ScanDirectoryEntryType extends DirectoryChooserPanel {

    /**
     * Creates a new ScanDirectoryEntryType object
     */
    public ScanDirectoryEntryType() {
        super("Directory:", "Add the specified directory to a special custom code jar file for the installer. All files in the " +
                "directory will be added recursively.");
    }

    @Override
    public ConfigSection createConfig(@NotNull ProjectFile projectProvider) {
        return new CustomCode.ScanDirectoryEntry(projectProvider);
    }

    @Override
    public boolean isInputValid() {
        // The phrase passed to validateField describes the expected input as a directory that
        // holds archives.
        return validateField(getTextField(), "a directory that contains archives");
    }

    @Override
    protected String getChooserTitle() {
        return "Choose directory with archives";
    }
}
