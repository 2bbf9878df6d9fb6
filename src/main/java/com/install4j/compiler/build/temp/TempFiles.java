/*
 * Keeps a process-wide list of created temporary files so that cleanUp can delete them all
 * together. Both methods synchronize on the class, so calls from several threads do not interleave
 * on the list.
 */
package com.install4j.compiler.build.temp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Temporary files made during a build; the build deletes them when it ends.
 */
public final class TempFiles {
    private static final List<File> files = new ArrayList<>();

    private TempFiles() {
    }

    public static synchronized File create(String prefix, String suffix, File dir) throws IOException {
        File file = File.createTempFile(prefix, suffix, dir);
        files.add(file);
        return file;
    }

    public static synchronized void cleanUp() {
        for (File file : files) {
            // The result of delete is ignored. A file that could not be deleted is still dropped
            // from the list by the clear below.
            file.delete();
        }
        files.clear();
    }
}
