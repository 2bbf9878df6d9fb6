/*
 * Helpers for code signing: one tests archive entry names against wildcard patterns, and one makes
 * sure the file to sign lies in the output directory, copying it there first when needed.
 */
package com.install4j.compiler.build;

import com.welneria.internal.io.FileUtil;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.codesign.Wildcard;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SigningFiles {

    public static boolean matchesAnyPattern(List<String> patterns, ArchiveEntry2 entry) {
        String entryName = entry.getName();
        for (String fileToSign : patterns) {
            if (Wildcard.matches(fileToSign, entryName)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    public static File copyForSigning(MediaSetCompiler context, ArchiveEntry2 entry) throws IOException {
        File srcFile = entry.getFile();
        File target = context.getOutputDirectory();
        // Compares canonical path prefixes. A file outside the output directory is copied to a
        // temp file with the same extension, and the entry is repointed to the copy, which is
        // returned.
        if (!srcFile.getCanonicalPath().startsWith(target.getCanonicalPath())) {
            File copy = File.createTempFile("sign", getExtension(srcFile.getName(), ".bin"), target);
            FileUtil.copyFile(srcFile, copy);
            entry.setFile(copy);
            srcFile = copy;
        }
        return srcFile;
    }

    /**
     * Returns the extension including its dot: "tool.exe" gives ".exe", "a.tar.gz" gives ".gz",
     * and "README" gives the default.
     */
    private static String getExtension(String fileName, String defaultExtension) {
        int i = fileName.lastIndexOf('.');
        if (i > -1) {
            return fileName.substring(i);
        } else {
            return defaultExtension;
        }
    }
}
