/*
 * Static file helpers: resolving paths against a project file's directory, an existence check that
 * tolerates unresolved '${' variables, a base-36 CRC32 checksum, finding '@2x' or '@150pct'
 * variants beside a file, and copying a jar to a temporary file with its module-info.class
 * removed. The resolveFile overloads feed exists2, while the other helpers stand alone. The
 * checksum and jar-copy helpers handle IO failures by printing the stack trace and returning an
 * empty string or null.
 */
package com.install4j.launcher2;

import com.welneria.internal.io.FileUtil;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class LauncherFiles {

    public static final String NO_MISSING_FILES_PROPERTY = "install4j.noMissingFiles";

    /**
     * Uses the section itself when it is a ProjectFile, and otherwise the ProjectFile returned by
     * getConfig().
     */
    public static File resolveFile(String filePath, ConfigSection configSection) {
        ProjectFile projectFile;
        if (configSection instanceof ProjectFile) {
            projectFile = (ProjectFile) configSection;
        } else {
            projectFile = configSection.getConfig();
        }
        return resolveFile(filePath, projectFile);
    }

    public static File resolveFile(String filePath, ProjectFile projectFile) {
        File rv = new File(filePath);
        String projectPath = projectFile.getFilePath();
        // Relative paths are taken against the project file's directory, e.g. project
        // '/p/app.install4j' and 'img/a.png' give '/p/img/a.png'. With no project path, in
        // template mode, or for a path starting with '${', the path is made absolute against the
        // working directory at the return instead.
        if (projectPath != null && !rv.isAbsolute() && !projectFile.isTemplateMode()) {
            // paths that start with a variable are left as they are
            if (!rv.getPath().startsWith("${")) {
                rv = new File(new File(projectPath).getAbsoluteFile().getParentFile(), filePath);
            }
        }

        return rv.getAbsoluteFile();
    }

    /**
     * Relative paths are resolved against the given directory.
     */
    public static File resolveFile(String filePath, File baseDirectory) {
        File rv = new File(filePath);
        return (rv.isAbsolute() ? rv : new File(baseDirectory, filePath)).getAbsoluteFile();
    }

    public static boolean exists2(String filePath, ProjectFile projectFile) {
        // Any path containing '${' counts as present. When the system property
        // install4j.noMissingFiles is 'true', every path counts as present, since
        // Boolean.getBoolean reads system properties.
        if (filePath.contains("${") || Boolean.getBoolean(NO_MISSING_FILES_PROPERTY)) {
            return true;
        }

        File file = resolveFile(filePath, projectFile);
        return file.exists();
    }

    public static String checksum(File file) {
        try {
            // The empty loop drains the stream so that CRC32 sees every byte. The value comes back
            // in base 36 (e.g. a CRC of 35 gives 'z'), and an IOException yields the empty string.
            CheckedInputStream in = new CheckedInputStream(new FileInputStream(file), new CRC32());
            byte[] buffer = new byte[64 * 1024];
            while (in.read(buffer) > -1) {
            }
            in.close();
            return Long.toString(in.getChecksum().getValue(), 36);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static SortedMap<Integer, File> findVariants(File base) {
        String suffix;
        String baseNoSuffix;
        String name = base.getName();
        // Splitting at the last dot makes 'a.b.png' keep '.png' as its suffix. Without a dot the
        // suffix is empty, and every name ends with it.
        int dot = name.lastIndexOf('.');
        if (dot != -1) {
            suffix = name.substring(dot);
            baseNoSuffix = name.substring(0, dot);
        } else {
            suffix = "";
            baseNoSuffix = base.getName();
        }
        SortedMap<Integer, File> result = new TreeMap<Integer, File>();
        File[] files = base.getAbsoluteFile().getParentFile().listFiles();
        if (files != null) {
            for (File file : files) {
                try {
                    String variantName = file.getName();
                    if (file.isFile() && variantName.endsWith(suffix) && variantName.startsWith(baseNoSuffix + "@")) {
                        String variant = variantName.substring(baseNoSuffix.length() + 1, variantName.length() - suffix.length());
                        if (variant.length() == 2 && variant.charAt(1) == 'x') {
                            result.put(Integer.parseInt(variant.substring(0, 1)) * 100, file);
                        } else if (variant.length() == 6 && variant.endsWith("pct")) {
                            result.put(Integer.parseInt(variant.substring(0, 3)), file);
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return result;
    }

    public static File createNonModularJar(File moduleInfo) {
        try {
            // deleteOnExit removes the copy when the JVM exits, so the returned file is usable
            // only during this run.
            File tmpFile = File.createTempFile("i4j_nonmod", ".jar");
            tmpFile.deleteOnExit();
            FileUtil.copyFile(moduleInfo, tmpFile);
            // Opens the temporary copy as a zip file system and deletes the module-info.class
            // entry. If that entry is absent, Files.delete throws NoSuchFileException, which is
            // caught below, and null is returned.
            try (FileSystem fs = FileSystems.newFileSystem(URI.create("jar:" + tmpFile.toURI()), Collections.emptyMap())) {
                java.nio.file.Files.delete(fs.getPath("module-info.class"));
            }
            return tmpFile;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
