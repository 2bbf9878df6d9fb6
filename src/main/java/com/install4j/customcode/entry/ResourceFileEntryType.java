/*
 * Form panel for a resource file entry. The chooser filter uses the inherited WILDCARD_PATTERNS,
 * so any file can be picked, and valid input becomes a CustomCode.ResourceEntry. Validation only
 * checks the text field, so the file's content is never read.
 */
package com.install4j.customcode.entry;

import com.install4j.config.application.CustomCode;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.editor.model.FileChooserPanel;

import org.jetbrains.annotations.NotNull;

public class ResourceFileEntryType extends FileChooserPanel {

    public ResourceFileEntryType() {
        super("Resource file:", "Make any file (like a DLL, an external executable or a text file) available for custom code and actions before the " +
                "\"Install files\" actions runs. The file can be accessed with <tt>new File(\"user\", \"[file name]\")</tt> in the installer.");
    }

    @Override
    protected String getChooserTitle() {
        return "Choose a resource file";
    }

    @Override
    protected String[] getFileExtensions() {
        // Wildcard patterns are returned instead of extensions, so the chooser is not limited to
        // one file type.
        return WILDCARD_PATTERNS;
    }

    @Override
    protected String getFileDescription() {
        return "All files";
    }

    @Override
    public ConfigSection createConfig(@NotNull ProjectFile projectProvider) {
        return new CustomCode.ResourceEntry(projectProvider);
    }

    @Override
    public boolean isInputValid() {
        return validateField(getTextField(), "a resource file");
    }
}
