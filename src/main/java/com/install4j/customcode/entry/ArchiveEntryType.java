/*
 * Supplies the form for entering a JAR or ZIP archive as a custom code entry. The inherited
 * chooser panel asks this class for its title, extension filter and description. It checks the
 * text field through isInputValid. createConfig then turns the input into a
 * CustomCode.ArchiveEntry bound to the given project file.
 */
package com.install4j.customcode.entry;

import com.install4j.config.application.CustomCode;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.editor.model.FileChooserPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Panel for specifying a path to an archive
 */
public class ArchiveEntryType extends FileChooserPanel {

    /**
     * Creates a new ArchiveEntryType object
     */
    public ArchiveEntryType() {
        // A * in the last path component stands for a changing version number. It does not select
        // several matching paths.
        super("Archive:", "Add the specified JAR or ZIP archive to the custom code for the installer. The last path component can include a * as a placeholder for a frequently changing version number. This is not a wildcard for " +
                "processing multiple matching paths.");
    }

    @Override
    protected String getChooserTitle() {
        return "Choose JAR or ZIP archive";
    }

    @Override
    protected String[] getFileExtensions() {
        return ARCHIVE_EXTENSIONS;
    }

    @Override
    protected String getFileDescription() {
        return "Java archives";
    }

    @Override
    public ConfigSection createConfig(@NotNull ProjectFile projectProvider) {
        return new CustomCode.ArchiveEntry(projectProvider);
    }

    @Override
    public boolean isInputValid() {
        // Only the text field is checked through the inherited validateField. Unlike the
        // class-file panel, no archive content is read here.
        return validateField(getTextField(), "an archive");
    }
}
