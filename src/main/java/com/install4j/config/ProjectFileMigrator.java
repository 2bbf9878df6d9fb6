/*
 * Rewrites the stored directory so it still resolves after the project file moves from oldFile to
 * newFile.
 */
package com.install4j.config;

import com.install4j.b.b.settings.DirectoryPresets;

import java.io.File;

public class ProjectFileMigrator extends DirectoryPresets {
    public void migrateFiles(File oldFile, File newFile) {
        String transformedFile = ProjectConfig.resolveReference(getDirectory(), oldFile, newFile);
        setDirectory(transformedFile);
    }
}
