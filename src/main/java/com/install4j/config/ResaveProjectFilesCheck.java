package com.install4j.config;

import com.install4j.Install4JApplication;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads and re-saves every given project file. With {@code resave.failOnChanges} the files are
 * saved to a temporary file instead and the check fails if the saved form differs.
 */
public class ResaveProjectFilesCheck {

    /**
     * java.io.File.pathSeparator separated list of files to resave
     */
    private static final String RESAVE_FILES_PROPERTY = "resave.files";
    /**
     * Fail and exit with code 1 if any of the resaved files changed on disk (i.e. they were not in
     * canonical form). Without this property the files are written back in place.
     */
    private static final String FAIL_ON_CHANGES_PROPERTY = "resave.failOnChanges";

    public static void main(String[] args) throws Exception {
        resaveProjectFiles();
    }

    /**
     * Used as a check run. It only runs when schema validation test mode is on, and it may end the
     * JVM.
     */
    static void resaveProjectFiles() throws Exception {
        if (!Install4JApplication.SCHEMA_VALIDATION_TEST) {
            throw new IllegalStateException("Set -Dinstall4j.schemaValidationTest=true");
        }
        Install4JApplication.initialize((File) null);
        String filesProperty = System.getProperty(RESAVE_FILES_PROPERTY);
        if (filesProperty == null || filesProperty.isEmpty()) {
            throw new IllegalStateException("Missing -D" + RESAVE_FILES_PROPERTY);
        }

        boolean failOnChanges = Boolean.getBoolean(FAIL_ON_CHANGES_PROPERTY);
        List<Path> changed = new ArrayList<>();
        List<String> loadErrors = new ArrayList<>();
        int total = 0;
        for (String path : filesProperty.split(File.pathSeparator)) {
            // Empty entries, e.g. from a trailing separator, are skipped and not counted.
            if (path.isEmpty()) {
                continue;
            }
            total++;
            File e = new File(path);
            // The original bytes are read before loading. An unreadable file aborts the whole run
            // instead of being collected as a load error.
            byte[] original = Files.readAllBytes(e.toPath());
            ProjectConfig projectConfig;
            try {
                projectConfig = ProjectConfig.loadFromPath(e.getAbsolutePath());
            } catch (Exception ex) {
                // A load failure is collected and the loop moves on, so every file is attempted.
                loadErrors.add(path + ": " + ex.getMessage());
                continue;
            }
            // Without failOnChanges the file is overwritten in place, and a changed file is still
            // reported.
            File result = failOnChanges ? Files.createTempFile("resave-check", ".install4j").toFile() : e;
            try {
                projectConfig.createFile(result);
                // Compared byte by byte, so whitespace or line-ending differences count as
                // changes.
                if (!Arrays.equals(original, Files.readAllBytes(result.toPath()))) {
                    changed.add(e.toPath());
                    System.out.println("CHANGED: " + e);
                }
            } finally {
                // The temp file is deleted even when save throws.
                if (failOnChanges) {
                    //noinspection ResultOfMethodCallIgnored
                    result.delete();
                }
            }
        }
        System.out.println("Processed " + total + " file(s), " + changed.size() + " files changed" +
                (loadErrors.isEmpty() ? "" : ", " + loadErrors.size() + " failed to load"));
        if (!loadErrors.isEmpty()) {
            System.err.println("Failed to load:");
            for (String loadError : loadErrors) {
                System.err.println("  - " + loadError);
            }
            // Load failures exit with 2 before the change check, so 2 wins over 1.
            System.exit(2);
        }
        if (failOnChanges && !changed.isEmpty()) {
            System.err.println("Project files are not in the current format. " +
                    "Run :install4j:install4j:resaveProjectFiles and commit the result.");
            System.exit(1);
        }
    }
}
