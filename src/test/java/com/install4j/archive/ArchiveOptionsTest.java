/*
 * Checks ArchiveOptions.addJre against a small JRE bundle. The test writes a gzip tar bundle
 * holding a bin/ directory, an executable bin/java, bin/jshell and a symlink lib/libjvm.so. It
 * then adds the bundle to a TarArchive below app/jre/, with a filter that drops bin/jshell and a
 * post-processing callback that records its target path. It reads the finished tar back and
 * compares each entry's name, octal mode and content or link target.
 */
package com.install4j.archive;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.tar.TarArchive;
import com.install4j.launcher.Logger;
import com.install4j.Install4JApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ArchiveOptionsTest {
    @BeforeAll
    static void launcher() {
        Install4JApplication.getInstance();
    }

    @TempDir
    File dir;

    /**
     * The size is set before putArchiveEntry because the tar header records it. Directories and
     * symlinks pass an empty array, which gives size 0.
     */
    private static void put(TarArchiveOutputStream out, TarArchiveEntry entry, byte[] data) throws Exception {
        entry.setSize(data.length);
        out.putArchiveEntry(entry);
        out.write(data);
        out.closeArchiveEntry();
    }

    @Test
    void addsTheFilteredJreBelowTheTargetPath() throws Exception {
        File bundle = new File(dir, "linux-amd64-17.0.2.tar.gz");
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(bundle)))) {
            put(out, new TarArchiveEntry("bin/"), new byte[0]);
            TarArchiveEntry java = new TarArchiveEntry("bin/java");
            // 0100755 is the regular-file type bits plus rwxr-xr-x.
            java.setMode(0100755);
            put(out, java, "elf".getBytes());
            // No mode is set on bin/jshell because the filter drops it.
            put(out, new TarArchiveEntry("bin/jshell"), "elf".getBytes());
            TarArchiveEntry link = new TarArchiveEntry("lib/libjvm.so", TarConstants.LF_SYMLINK);
            link.setLinkName("server/libjvm.so");
            link.setMode(0120777);
            put(out, link, new byte[0]);
        }
        File tarGz = new File(dir, "media.tar.gz");
        File tempDir = new File(dir, "jre_temp");
        tempDir.mkdir();
        List<String> postProcessed = new ArrayList<>();
        // The cancel callback always returns false, so the build is never interrupted.
        TarArchive archive = new TarArchive(new GZIPOutputStream(new FileOutputStream(tarGz)), new ProgressRange(0, 1), () -> false, Logger.NO_OP_LOGGER, false);
        // The filter returns null to leave bin/jshell out and returns every other path unchanged.
        // The post-processing callback only records the target path it is given.
        ArchiveOptions.addJre(archive, bundle, "app/jre/", tempDir, '/', new ProgressRange(0, 1), Logger.NO_OP_LOGGER, () -> false,
                path -> path.equals("bin/jshell") ? null : path, (builder, targetPath) -> postProcessed.add(targetPath), 384);
        // finish() must run before the tar is read back, so the archive is complete.
        archive.finish();

        List<String> entries = new ArrayList<>();
        try (TarArchiveInputStream in = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(tarGz)))) {
            for (TarArchiveEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // A symlink is described by its link target and any other entry by its content. A
                // directory has no content, so its line ends in an empty string.
                entries.add(entry.getName() + " " + Integer.toOctalString(entry.getMode()) + " " + (entry.isSymbolicLink() ? entry.getLinkName() : new String(in.readAllBytes())));
            }
        }
        // Each entry is placed below app/jre/ and bin/jshell is gone. The modes come out as bare
        // permission bits: 755 from the input's 0100755, and 777 for the link.
        assertEquals(List.of("app/jre/bin/ 755 ", "app/jre/bin/java 755 elf", "app/jre/lib/libjvm.so 777 server/libjvm.so"), entries);
        // The post-processing callback runs once, with the target path app/jre/.
        assertEquals(List.of("app/jre/"), postProcessed);
    }
}
