/*
 * Each constant pairs a display name and description with the entry class and a constructor
 * reference taking the project file. createEntry builds a new, empty entry from that reference,
 * forEntryClass maps an existing entry back to its constant, and toString returns the display name
 * so the wizard can list the constants directly.
 */
package com.install4j.tree.entry;

import com.install4j.config.distribution.DirectoryEntry2;
import com.install4j.config.distribution.DistributionEntry;
import com.install4j.config.distribution.FileEntry;
import com.install4j.config.distribution.VariableEntry;
import com.install4j.dsl.annotations.ProjectFile;

import java.util.function.Function;

/**
 * The kinds of entries in the distribution tree, as offered on the first page of the entry wizard.
 */
public enum EntryType {
    DIRECTORY("Contents of directory", "All files and directories in a directory are added, except the excluded ones.", DirectoryEntry2.class, DirectoryEntry2::new),
    FILE("Single files", "Selected files are added.", FileEntry.class, FileEntry::new),
    VARIABLE("Compiler variable with a file list", "The files listed in a compiler variable are added when the project is built.", VariableEntry.class, VariableEntry::new);

    private final String name;
    private final String description;
    private final Class<? extends DistributionEntry> entryClass;
    private final Function<ProjectFile, DistributionEntry> factory;

    EntryType(String name, String description, Class<? extends DistributionEntry> entryClass, Function<ProjectFile, DistributionEntry> factory) {
        this.name = name;
        this.description = description;
        this.entryClass = entryClass;
        this.factory = factory;
    }

    public String getDescription() {
        return description;
    }

    public DistributionEntry createEntry(ProjectFile project) {
        return factory.apply(project);
    }

    /**
     * The type of an existing entry; an unknown class counts as a file entry.
     */
    public static EntryType forEntryClass(Class<?> entryClass) {
        for (EntryType type : values()) {
            // Classes are compared by identity, so a subclass of DirectoryEntry2 does not match
            // and comes back as FILE.
            if (type.entryClass == entryClass) {
                return type;
            }
        }
        return FILE;
    }

    @Override
    public String toString() {
        // Returning the display name lets lists and combo boxes show the constants without a
        // renderer.
        return name;
    }
}
