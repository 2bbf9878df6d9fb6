/*
 * Form panel for a directory entry in custom code. The inherited directory chooser supplies the
 * path field, and isInputValid only requires that field to pass validateField. createConfig turns
 * the input into a CustomCode.DirectoryEntry bound to the given project file.
 */
package com.install4j.customcode.entry;

import com.install4j.config.application.CustomCode;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.editor.model.DirectoryChooserPanel;

import org.jetbrains.annotations.NotNull;

public class DirectoryEntryType extends DirectoryChooserPanel {

    public DirectoryEntryType() {
        super("Directory:", "Add the specified directory to a special custom code jar file for the installer. All files in the " +
                "directory will be added recursively.");
    }

    @Override
    public ConfigSection createConfig(@NotNull ProjectFile projectProvider) {
        return new CustomCode.DirectoryEntry(projectProvider);
    }

    @Override
    public boolean isInputValid() {
        return validateField(getTextField(), "a directory");
    }

    @Override
    protected String getChooserTitle() {
        return "Choose directory";
    }
}
