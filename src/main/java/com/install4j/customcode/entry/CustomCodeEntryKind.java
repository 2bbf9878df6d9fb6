/*
 * Enumerates the five kinds of custom code entry. Each one pairs a display label with the config
 * class it produces and the form panel class that edits it. EntryType users get the pair through
 * getConfigClass and getPanelClass. They identify a kind by its constant name through getKey and
 * show its label through toString.
 */
package com.install4j.customcode.entry;

import com.install4j.config.application.CustomCode;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.editor.model.EntryType;
import com.install4j.editor.model.FormPanel;

import org.jetbrains.annotations.NotNull;

public enum CustomCodeEntryKind implements EntryType {

    CLASS_FILE("Class file", CustomCode.FileEntry.class, ClassFileEntryType.class),
    DIRECTORY("Directory", CustomCode.DirectoryEntry.class, DirectoryEntryType.class),
    SCAN_DIRECTORY("Scan directory", CustomCode.ScanDirectoryEntry.class, ScanDirectoryEntryType.class),
    ARCHIVE("Archive", CustomCode.ArchiveEntry.class, ArchiveEntryType.class),
    /**
     * RESOURCE maps to ResourceEntry, while CLASS_FILE maps to FileEntry. The list renderer still
     * labels a FileEntry whose path does not end in .class as a resource file.
     */
    RESOURCE("Resource file", CustomCode.ResourceEntry.class, ResourceFileEntryType.class);

    private final String labelText;
    private final Class<? extends ConfigSection> modelType;
    private final Class<? extends FormPanel> editorType;

    CustomCodeEntryKind(String labelText, Class<? extends ConfigSection> modelType, Class<? extends FormPanel> editorType) {
        this.labelText = labelText;
        this.modelType = modelType;
        this.editorType = editorType;
    }

    @NotNull
    @Override
    public Class<? extends ConfigSection> getConfigClass() {
        return modelType;
    }

    @NotNull
    @Override
    public Class<? extends FormPanel> getPanelClass() {
        return editorType;
    }

    @NotNull
    @Override
    public String getKey() {
        // The key is the constant name, for example SCAN_DIRECTORY, so renaming a constant changes
        // the key.
        return name();
    }

    @Override
    public String toString() {
        return labelText;
    }
}
