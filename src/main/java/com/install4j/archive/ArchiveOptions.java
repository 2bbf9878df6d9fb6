/*
 * Streams a gzip-compressed tar bundle entry by entry and runs each path through an EntryFilter.
 * Regular files are extracted into a temporary directory, and every kept entry is handed to an
 * ArchiveBuilder under a target prefix. Progress comes from how far the compressed file has been
 * read, and a Monitor can cancel between entries. The optional PostProcessor runs only after the
 * bundle stream is closed.
 */
package com.install4j.archive;

import com.welneria.internal.io.FileUtil;
import com.welneria.internal.util.ProgressRange;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.jetbrains.annotations.Nullable;

/**
 * Adds the contents of a JRE bundle (a .tar.gz) to an archive, filtered and moved below a target
 * path.
 */
public class ArchiveOptions {

    /**
     * Maps a path of the bundle to the path to write, or to null to leave it out.
     */
    public interface EntryFilter {
        /**
         * Identity filter that keeps every path unchanged; addJre still skips entries whose path
         * is empty.
         */
        EntryFilter NONE = path -> path;

        @Nullable
        String check(String path) throws BuildException;
    }

    /**
     * Runs once all entries of the bundle have been added below targetPath.
     */
    public interface PostProcessor {
        void process(ArchiveBuilder builder, String targetPath) throws IOException, InterruptedException;
    }

    /**
     * Extracts the files of the bundle to tempDir and adds them below targetPath with the
     * separator, keeping modes and symlinks. Directories use tempDir as their file. The heap size
     * is not used here.
     */
    public static void addJre(ArchiveBuilder builder, File bundleFile, String targetPath, File tempDir, char separator, ProgressRange progressRange, Logger logger, ArchiveCallbacks.Monitor monitor, EntryFilter filter, @Nullable PostProcessor postProcessor, int heapSize) throws IOException, InterruptedException, BuildException {
        try (FileInputStream fileIn = new FileInputStream(bundleFile);
             TarArchiveInputStream in = new TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(fileIn)))) {
            // The entries only reference the extracted files, so tempDir must keep them until the
            // builder has written its output.
            for (TarArchiveEntry tarEntry = in.getNextEntry(); tarEntry != null; tarEntry = in.getNextEntry()) {
                if (monitor != null && monitor.isCanceled()) {
                    throw new InterruptedException();
                }
                String path = filter.check(tarEntry.getName());
                if (path == null || path.isEmpty()) {
                    continue;
                }
                // targetPath is prepended without adding a separator; e.g. "jre/" with "bin/java"
                // and separator '\\' gives "jre/bin\java".
                String name = targetPath + path.replace('/', separator);
                // Keeps the permission, setuid, setgid and sticky bits and drops the file type
                // bits; e.g. 0100755 becomes 0755.
                int mode = tarEntry.getMode() & 07777;
                if (tarEntry.isSymbolicLink()) {
                    builder.addEntry(new SymlinkArchiveEntry(name, mode, tarEntry.getLinkName()));
                } else if (tarEntry.isDirectory()) {
                    // tempDir is passed only so that the entry reports itself as a directory;
                    // nothing is extracted for it.
                    builder.addEntry(new ArchiveEntry2(name, mode, tempDir));
                } else {
                    // The file is extracted under the filtered '/' path, independent of targetPath
                    // and separator.
                    File file = FileUtil.resolveInside(tempDir, path);
                    file.getParentFile().mkdirs();
                    // Copies only the current entry's data, because the tar stream ends reads at
                    // the entry boundary; REPLACE_EXISTING lets a repeated path overwrite the
                    // earlier file.
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    builder.addEntry(new ArchiveEntry2(name, mode, file));
                }
                // The raw file position includes bytes read ahead by the buffers, so the fraction
                // is approximate, but it stays between 0 and 1.
                logger.updateProgress(null, progressRange.scale((float) fileIn.getChannel().position() / bundleFile.length()));
            }
        }
        if (postProcessor != null) {
            postProcessor.process(builder, targetPath);
        }
    }
}
