/*
 * Writes zip and jar files with ZipArchive through its stream and file constructors and reads them
 * back with java.util.zip. Entries are kept in the order they were added. A second entry with an
 * already used path is refused, and addEntry returns false. A symlink entry throws
 * IllegalArgumentException. When the trailing flag is set, an MD5 digest is recorded for each
 * entry. ArchiveBuilder.addDirectory places a directory's contents at the archive root.
 */
package com.install4j.archive.zip;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.SymlinkArchiveEntry;
import com.install4j.launcher.Logger;
import com.install4j.Install4JApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZipArchiveTest {
    @BeforeAll
    static void launcher() {
        Install4JApplication.getInstance();
    }

    @TempDir
    File dir;

    private File file(String name, String content) throws Exception {
        File file = new File(dir, name);
        // Creates parent directories so names like "src/run.exe" and "classes/pkg/B.class" can be
        // written directly.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    @Test
    void writesFilesAtTheirPaths() throws Exception {
        File zip = new File(dir, "media.zip");
        try (OutputStream out = new FileOutputStream(zip)) {
            ZipArchive archive = new ZipArchive(out, 9, () -> false, Logger.NO_OP_LOGGER, new ProgressRange(0, 1));
            // The directory entry "app" is named "app/". No "app/bin/" or "app/lib/" entries are
            // created for the files below it.
            archive.addEntry(new ArchiveEntry2("app", dir));
            archive.addEntry(new ArchiveEntry2("app/bin/run.exe", file("src/run.exe", "exe")));
            archive.addEntry(new ArchiveEntry2("app/lib/a.jar", file("src/a.jar", "jar")));
            archive.finish();
        }
        try (ZipFile zipFile = new ZipFile(zip)) {
            List<String> names = Collections.list(zipFile.entries()).stream().map(ZipEntry::getName).toList();
            assertEquals(List.of("app/", "app/bin/run.exe", "app/lib/a.jar"), names);
            assertEquals("jar", new String(zipFile.getInputStream(zipFile.getEntry("app/lib/a.jar")).readAllBytes()));
        }
    }

    @Test
    void keepsTheFirstEntryForAPath() throws Exception {
        File zip = new File(dir, "dup.zip");
        ZipArchive archive = new ZipArchive(zip, ZipEntry.DEFLATED, 9, () -> false, Logger.NO_OP_LOGGER, null);
        assertTrue(archive.addEntry(new ArchiveEntry2("a.txt", file("one.txt", "first"))));
        // A duplicate path is refused with false, and the first file's content is the one that
        // stays.
        assertFalse(archive.addEntry(new ArchiveEntry2("a.txt", file("two.txt", "second"))));
        archive.finish();
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertEquals(1, zipFile.size());
            assertEquals("first", new String(zipFile.getInputStream(zipFile.getEntry("a.txt")).readAllBytes()));
        }
    }

    @Test
    void recordsAnMd5PerEntryWhenAsked() throws Exception {
        // STORED with level 0 and the trailing true turn on the per-entry digests.
        ZipArchive archive = new ZipArchive(new File(dir, "seg.dat"), ZipEntry.STORED, 0, () -> false, Logger.NO_OP_LOGGER, null, true);
        archive.addEntry(new ArchiveEntry2("lib\\", dir));
        archive.addEntry(new ArchiveEntry2("lib\\a.jar", file("a.jar", "content")));
        archive.finish();
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest("content".getBytes()));
        // Digest keys are the entry names exactly as given, backslashes included.
        assertEquals(md5, archive.getDigests().get("lib\\a.jar"));
        // A directory entry has no content, so its digest is recorded as an empty string rather
        // than left out.
        assertEquals("", archive.getDigests().get("lib\\"));
    }

    @Test
    void addsADirectoryTreeAtTheJarRoot() throws Exception {
        file("classes/A.class", "a");
        file("classes/pkg/B.class", "b");
        File jar = new File(dir, "user.jar");
        ZipArchive archive = new ZipArchive(jar, ZipEntry.DEFLATED, 9, () -> false, Logger.NO_OP_LOGGER, null);
        // With an empty prefix, the contents of classes go to the jar root. The subdirectory pkg
        // gets its own entry, the root directory gets none.
        ArchiveBuilder.addDirectory(archive, new File(dir, "classes"), "", true, () -> false, '/');
        archive.finish();
        try (ZipFile zipFile = new ZipFile(jar)) {
            assertEquals(List.of("A.class", "pkg/", "pkg/B.class"), Collections.list(zipFile.entries()).stream().map(ZipEntry::getName).toList());
        }
    }

    @Test
    void refusesSymlinks() throws Exception {
        ZipArchive archive = new ZipArchive(new File(dir, "l.zip"), ZipEntry.DEFLATED, 9, () -> false, Logger.NO_OP_LOGGER, null);
        // Zip entries cannot carry a symlink here, so addEntry throws instead of writing anything.
        assertThrows(IllegalArgumentException.class, () -> archive.addEntry(new SymlinkArchiveEntry("link", 0777, "target")));
    }
}
