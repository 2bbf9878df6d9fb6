/*
 * Writes gzip-compressed tar files with TarArchive and reads them back with Commons Compress. read
 * collects the entries by name in archive order, and create wraps the output file in gzip. The
 * tests check directory naming, Unix modes, size, link target, user id and how a fixed
 * modification time is rounded.
 */
package com.install4j.archive.tar;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.SymlinkArchiveEntry;
import com.install4j.launcher.Logger;
import com.install4j.Install4JApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TarArchiveTest {
    @BeforeAll
    static void launcher() {
        Install4JApplication.getInstance();
    }

    @TempDir
    File dir;

    private Map<String, TarArchiveEntry> read(File tarGz) throws Exception {
        // A LinkedHashMap keeps archive order, so the keySet string checks both names and their
        // order.
        Map<String, TarArchiveEntry> entries = new LinkedHashMap<>();
        try (TarArchiveInputStream in = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(tarGz)))) {
            for (TarArchiveEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), entry);
            }
        }
        return entries;
    }

    private TarArchive create(File tarGz) throws Exception {
        return new TarArchive(new GZIPOutputStream(new FileOutputStream(tarGz)), new ProgressRange(0, 1), () -> false, Logger.NO_OP_LOGGER, false);
    }

    @Test
    void writesFilesWithUnixModes() throws Exception {
        File script = new File(dir, "run.sh");
        Files.writeString(script.toPath(), "#!/bin/sh\n");
        File tarGz = new File(dir, "media.tar.gz");
        TarArchive archive = create(tarGz);
        // "app" is written as "app/". No "app/bin/" entry is created for run.sh, so only four
        // entries come out.
        archive.addEntry(new ArchiveEntry2("app", 0755, dir));
        archive.addEntry(new ArchiveEntry2("app/bin/run.sh", 0755, script));
        archive.addEntry(new ArchiveEntry2("app/readme.txt", 0644, script));
        archive.addEntry(new SymlinkArchiveEntry("app/run", 0777, "bin/run.sh"));
        archive.finish();

        Map<String, TarArchiveEntry> entries = read(tarGz);
        assertEquals("[app/, app/bin/run.sh, app/readme.txt, app/run]", entries.keySet().toString());
        assertEquals(0755, entries.get("app/").getMode());
        assertEquals(0755, entries.get("app/bin/run.sh").getMode());
        assertEquals(0644, entries.get("app/readme.txt").getMode());
        // "#!/bin/sh\n" is 10 bytes.
        assertEquals(10, entries.get("app/bin/run.sh").getSize());
        assertEquals("bin/run.sh", entries.get("app/run").getLinkName());
        assertEquals(0, entries.get("app/bin/run.sh").getLongUserId());
    }

    @Test
    void fixedModificationTimeIsCutToSeconds() throws Exception {
        File tarGz = new File(dir, "time.tar.gz");
        TarArchive archive = create(tarGz);
        // 1,700,000,000,750 ms must come out as 1,700,000,000,000. Tar stores whole seconds, so
        // the 750 ms are dropped, not rounded up.
        archive.setModificationTime(1700000000750L);
        archive.addEntry(new ArchiveEntry2("app", 0755, dir));
        archive.finish();
        assertEquals(1700000000000L, read(tarGz).get("app/").getModTime().getTime());
    }
}
