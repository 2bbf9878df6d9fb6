/*
 * Writes macOS disk images with DmgBuilder and ISO images with IsoBuilder, then checks them with
 * the external tools 7z and bsdtar. Most tests feed an app bundle from createBundle through
 * ArchiveBuilder.addDirectory via write. The others add single entries to test modes, symlinks and
 * over-long link targets. run fails the test on a non-zero exit code and skips it when the tool
 * cannot be started.
 */
package com.install4j.archive.diskimage;

import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.SymlinkArchiveEntry;
import com.install4j.archive.diskimage.compression.Compression;
import com.install4j.archive.diskimage.dmg.DmgBuilder;
import com.install4j.archive.diskimage.iso.IsoBuilder;
import com.install4j.launcher.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Reads the written images with 7z (Debian package p7zip-full) and bsdtar (libarchive-tools);
 * skipped where they are missing.
 */
class DiskImageTest {
    @TempDir
    File dir;

    /**
     * Creates src/My App.app/Contents with Info.plist and a 3,000,000-byte launcher of zeros. That
     * content compresses to almost nothing, so the DMG size check can tell whether compression was
     * applied.
     */
    private File createBundle() throws Exception {
        File contents = new File(dir, "src/My App.app/Contents");
        new File(contents, "MacOS").mkdirs();
        Files.writeString(new File(contents, "Info.plist").toPath(), "<plist/>");
        Files.write(new File(contents, "MacOS/launcher").toPath(), new byte[3_000_000]);
        return new File(dir, "src");
    }

    /**
     * Puts "7z" in front of the arguments and runs the result through run.
     */
    private static String sevenZip(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "7z";
        System.arraycopy(args, 0, command, 1, args.length);
        return run(command);
    }

    private static String run(String... command) throws Exception {
        Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (java.io.IOException e) {
            assumeTrue(false, command[0] + " is not installed");
            return null;
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Waits at most 60 seconds. If the process is still running, exitValue throws instead of
        // returning a code.
        process.waitFor(60, TimeUnit.SECONDS);
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    private void write(ArchiveBuilder builder) throws Exception {
        // Adds the src tree so that entries are named "My App.app/...", as the listings expect.
        // finish must come last.
        ArchiveBuilder.addDirectory(builder, createBundle(), "", true, null, '/');
        builder.finish();
    }

    @Test
    void compressedDmgHoldsTheBundle() throws Exception {
        File dmg = new File(dir, "app.dmg");
        // Uses volume name "My App" and ZLIB compression; the remaining arguments are null.
        write(new DmgBuilder(new FileOutputStream(dmg), "My App", 1, true, Compression.ZLIB, null, null, Logger.NO_OP_LOGGER, null));
        // 3 MB of zeros must shrink to under 100,000 bytes, which only holds if the data was
        // compressed.
        assertTrue(dmg.length() < 100_000);
        String listing = sevenZip("l", dmg.getPath());
        assertTrue(listing.contains("My App.app/Contents/MacOS/launcher"), listing);
        // "7z t" tests the integrity of the image; run turns a failed check into an assertion
        // failure.
        sevenZip("t", dmg.getPath());
    }

    @Test
    void isoHoldsTheBundleAndLongDirectories() throws Exception {
        File many = new File(dir, "src/My App.app/Contents/Resources");
        many.mkdirs();
        // 60 resource files plus Info.plist and launcher give the "62 files" that 7z reports. The
        // long names make the directory records span more than a minimal directory.
        for (int i = 0; i < 60; i++) {
            Files.writeString(new File(many, "a resource file with a long name " + i + ".txt").toPath(), "resource " + i);
        }
        File iso = new File(dir, "app.iso");
        write(new IsoBuilder(new FileOutputStream(iso), "My App", null, null, Logger.NO_OP_LOGGER));
        String listing = sevenZip("l", iso.getPath());
        assertTrue(listing.contains("My App.app/Contents/Info.plist"), listing);
        assertTrue(listing.contains("62 files"), listing);
        // Extracting and reading the last file checks that data offsets are right, not just that
        // the listing parses.
        sevenZip("x", "-o" + new File(dir, "out"), iso.getPath());
        assertEquals("resource 59", Files.readString(new File(dir, "out/My App.app/Contents/Resources/a resource file with a long name 59.txt").toPath()));
    }

    @Test
    void isoReservesRoomForAJolietPathTableLongerThanTheIsoOne() throws Exception {
        // Thirty directories with long names make the path table that holds the full names larger
        // than the other one. The test checks that extraction still yields correct file data, so
        // neither table overran the space after it.
        for (int i = 0; i < 30; i++) {
            File many = new File(dir, "src/My App.app/Contents/Resources/a directory with a long name for the joliet table " + i);
            many.mkdirs();
            Files.writeString(new File(many, "f.txt").toPath(), "file " + i);
        }
        File iso = new File(dir, "app.iso");
        write(new IsoBuilder(new FileOutputStream(iso), "My App", null, null, Logger.NO_OP_LOGGER));
        sevenZip("x", "-o" + new File(dir, "out"), iso.getPath());
        assertEquals("file 29", Files.readString(new File(dir, "out/My App.app/Contents/Resources/a directory with a long name for the joliet table 29/f.txt").toPath()));
    }

    @Test
    void isoKeepsModesAndLinksForPosixReaders() throws Exception {
        File iso = new File(dir, "app.iso");
        IsoBuilder builder = new IsoBuilder(new FileOutputStream(iso), "My App", null, null, Logger.NO_OP_LOGGER);
        // Info.plist content is stored under the launcher path with mode 0755; bsdtar must report
        // that mode as -rwxr-xr-x.
        builder.addEntry(new ArchiveEntry2("My App.app/Contents/MacOS/launcher", 0755, new File(createBundle(), "My App.app/Contents/Info.plist")));
        builder.addEntry(new SymlinkArchiveEntry("My App.app/Contents/MacOS/libjli.dylib", 0755, "../Home/lib/libjli.dylib"));
        builder.finish();
        // bsdtar is used because it shows Unix modes and symlink targets from the image.
        String listing = run("bsdtar", "tvf", iso.getPath());
        assertTrue(listing.contains("-rwxr-xr-x"), listing);
        assertTrue(listing.contains("My App.app/Contents/MacOS/libjli.dylib -> ../Home/lib/libjli.dylib"), listing);
    }

    @Test
    void isoWithALinkTargetTooLongForItsRecordStaysReadable() throws Exception {
        File iso = new File(dir, "app.iso");
        IsoBuilder builder = new IsoBuilder(new FileOutputStream(iso), "My App", null, null, Logger.NO_OP_LOGGER);
        builder.addEntry(new ArchiveEntry2("My App.app/Contents/Info.plist", 0644, new File(createBundle(), "My App.app/Contents/Info.plist")));
        // Five 55-character components joined by four slashes give a 279-character target. That is
        // longer than a directory record, whose length fits in one byte, can hold.
        String component = "a".repeat(55);
        builder.addEntry(new SymlinkArchiveEntry("My App.app/Contents/link", 0755, String.join("/", component, component, component, component, component)));
        builder.finish();
        String listing = run("bsdtar", "tvf", iso.getPath());
        // Passing means the image still lists the other entry after the over-long link record.
        assertTrue(listing.contains("My App.app/Contents/Info.plist"), listing);
    }
}
