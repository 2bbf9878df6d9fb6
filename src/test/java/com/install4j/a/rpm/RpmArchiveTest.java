/*
 * Builds a small RPM with RpmArchive and checks the result in three ways. build() writes a package
 * with a directory, a script file and a symlink, plus summary, vendor, prefix, post-install script
 * and one dependency. The first test queries that package with the system rpm tool, when one is
 * present. The second reads the file's layout directly to reach the gzip-compressed cpio payload.
 * The third gives the archive a cancel callback that is already true and expects finish() to stop.
 * Every package is written into the JUnit temporary directory.
 */
package com.install4j.a.rpm;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.SymlinkArchiveEntry;
import com.install4j.launcher.Logger;
import com.install4j.Install4JApplication;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RpmArchiveTest {
    /**
     * Runs once before any test, so Install4JApplication.getInstance() has been called before the
     * first RpmArchive is created.
     */
    @BeforeAll
    static void launcher() {
        Install4JApplication.getInstance();
    }

    @TempDir
    File dir;

    /**
     * The lambda captures canceled, so the archive's cancel callback returns the same answer for
     * the whole build. "demo", "1.2", "3" and "noarch" are the name, version, release and
     * architecture that rpmReadsThePackage expects back from rpm -qip.
     */
    private RpmArchive create(File rpm, boolean canceled) throws Exception {
        return new RpmArchive("demo", "1.2", "3", null, "noarch", "demo-1.2-3", new FileOutputStream(rpm), false, true, () -> canceled, Logger.NO_OP_LOGGER, new ProgressRange(0, 1));
    }

    /**
     * The entry names are given both without a leading slash ("opt/demo/") and with one
     * ("/opt/demo/bin/run.sh"). The payload test expects both as "./opt/...", so the archive
     * brings them to one form. The symlink target stays relative to the link's directory, and
     * finish() comes last, after every setter and entry.
     */
    private File build() throws Exception {
        File script = new File(dir, "run.sh");
        Files.writeString(script.toPath(), "#!/bin/sh\necho demo\n");
        File rpm = new File(dir, "demo.rpm");
        RpmArchive archive = create(rpm, false);
        archive.setSummary("Demo app");
        archive.setVendor("Demo Inc");
        archive.setPrefix("/opt/demo");
        archive.setPostInstallScript("echo installed\n");
        archive.addDependencies(new String[] {"bash >= 4.0"});
        archive.addEntry(new ArchiveEntry2("opt/demo/", 0755, dir));
        archive.addEntry(new ArchiveEntry2("/opt/demo/bin/run.sh", 0755, script));
        archive.addEntry(new SymlinkArchiveEntry("/opt/demo/run", 0777, "bin/run.sh"));
        archive.finish();
        return rpm;
    }

    /**
     * Stderr is merged into stdout, so a failing rpm call fails the test with the tool's own
     * message. All output is read before waitFor(), so the child never blocks on a full pipe.
     */
    private static String rpm(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("rpm"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    /**
     * Any failure, including an IOException when no rpm binary can be started, counts as rpm being
     * absent.
     */
    private static boolean hasRpm() {
        try {
            return new ProcessBuilder("rpm", "--version").start().waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void rpmReadsThePackage() throws Exception {
        // Without rpm the test is skipped, not failed.
        Assumptions.assumeTrue(hasRpm(), "rpm is not installed");
        String path = build().getPath();
        String info = rpm("-qip", path);
        // (?s) lets .* run across lines. Each value must be followed by a newline, so for example
        // a version of 1.23 would not match 1.2.
        assertTrue(info.matches("(?s).*Name\\s*: demo\n.*Version\\s*: 1.2\n.*Release\\s*: 3\n.*Architecture: noarch\n.*"), info);
        assertTrue(info.matches("(?s).*Vendor\\s*: Demo Inc\n.*Summary\\s*: Demo app\n.*"), info);
        // rpm -qlp lists the directory without its trailing slash, followed by the file and the
        // link, one per line.
        assertEquals("/opt/demo\n/opt/demo/bin/run.sh\n/opt/demo/run\n", rpm("-qlp", path));
        assertTrue(rpm("-qp", "--requires", path).contains("bash >= 4.0\n"));
        assertTrue(rpm("-qp", "--scripts", path).contains("echo installed"));
        // the header is written twice; both digests and the payload digest must match the final bytes
        assertTrue(rpm("-Kv", path).matches("(?s)(.*digest: OK\n){4}"));
    }

    @Test
    void payloadIsCpioWithDotPrefixedNames() throws Exception {
        File rpm = build();
        List<String> entries = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(rpm))) {
            // Skips the 96-byte lead that comes before the signature header.
            in.skipNBytes(96);
            int signatureLength = skipHeader(in);
            // The signature header is padded to an 8-byte boundary. For a length of 84, (8 - 84 %
            // 8) % 8 = 4 bytes are skipped, and for a length of 88 none are.
            in.skipNBytes((8 - signatureLength % 8) % 8);
            // The main header follows without padding, and the gzip-compressed cpio payload starts
            // right after it.
            skipHeader(in);
            CpioArchiveInputStream cpio = new CpioArchiveInputStream(new GZIPInputStream(in));
            for (CpioArchiveEntry entry = cpio.getNextEntry(); entry != null; entry = cpio.getNextEntry()) {
                // The mode is written in octal, so the file-type bits stay visible: 40755 is a
                // directory, 100755 a regular file and 120777 a symlink.
                entries.add(entry.getName() + " " + Long.toOctalString(entry.getMode()));
            }
        }
        assertEquals(List.of("./opt/demo 40755", "./opt/demo/bin/run.sh 100755", "./opt/demo/run 120777"), entries);
    }

    /**
     * Each header has 8 bytes of magic, version and reserved bytes, then the index count and the
     * data length. After that come 16 bytes per index entry and then the data store. The return
     * value is the header's total size: with 5 entries and 100 data bytes it is 16 + 80 + 100 =
     * 196. The skip uses long arithmetic.
     */
    private static int skipHeader(DataInputStream in) throws Exception {
        in.skipNBytes(8);
        int indexCount = in.readInt();
        int dataLength = in.readInt();
        in.skipNBytes(indexCount * 16L + dataLength);
        return 16 + indexCount * 16 + dataLength;
    }

    @Test
    void cancelStopsTheBuild() throws Exception {
        // The file only needs to exist as payload content. The cancel flag is set before the build
        // starts.
        File script = new File(dir, "big.bin");
        Files.write(script.toPath(), new byte[100]);
        RpmArchive archive = create(new File(dir, "canceled.rpm"), true);
        archive.addEntry(new ArchiveEntry2("/opt/demo/big.bin", 0644, script));
        // A cancel seen during the build surfaces from finish() as an InterruptedException.
        assertThrows(InterruptedException.class, archive::finish);
    }
}
