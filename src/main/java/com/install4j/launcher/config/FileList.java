/*
 * Two ordered lists of file entries for a Windows executable, filled by callers through the lists
 * returned.
 */
package com.install4j.launcher.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Files that go into a Windows executable: embedded files are written nameless after the
 * configuration block, appended files follow in the file table with their names.
 */
public class FileList {
    private final List<Entry> embeddedFiles = new ArrayList<>();
    private final List<Entry> appendedFiles = new ArrayList<>();

    /**
     * The lists are returned as they are, not copied, so adding to them changes this object.
     */
    public List<Entry> getEmbeddedFiles() {
        return embeddedFiles;
    }

    public List<Entry> getAppendedFiles() {
        return appendedFiles;
    }

    /**
     * Pairs a file on disk with the name it is stored under.
     */
    public static class Entry {
        private final File file;
        private final String name;

        public Entry(File file, String name) {
            this.file = file;
            this.name = name;
        }

        public File getFile() {
            return file;
        }

        public String getName() {
            return name;
        }
    }
}
