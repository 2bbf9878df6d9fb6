/*
 * Runs the command-line build from MediaBuild on a fresh project and checks the files it leaves
 * under dir/media. Each test gets its own dir, so several builds inside one test add their files
 * side by side, and later assertions count on the earlier ones. The helpers read zips, gzip tars,
 * hex digests and directory listings. File names carry the release variable with dots turned into
 * underscores, so release 1.2 gives demo_windows-x64_1_2.zip.
 */
package com.install4j;

import com.install4j.config.ProjectConfig;
import com.install4j.dsl.annotations.SplashScreenConfig;

import SevenZip.Compression.LZMA.Decoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.install4j.MediaBuild.build;
import static com.install4j.MediaBuild.mediaId;
import static com.install4j.MediaBuild.project;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Builds media of a small project from the command line (see MediaBuild).
 */
class BuildPipelineTest {
    /**
     * JUnit injects a new empty directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void archivesHoldTheFilesAtTheirInstallationPaths() throws Exception {
        build(dir, "-D", "release=1.2", project(dir, false));

        try (ZipFile zip = new ZipFile(media().resolve("demo_windows-x64_1_2.zip").toFile())) {
            // Zip entries sit under the demo/ prefix.
            assertEquals("hello", new String(zip.getInputStream(zip.getEntry("demo/readme.txt")).readAllBytes()));
            assertNotNull(zip.getEntry("demo/lib/app.jar"));
            assertNotNull(zip.getEntry("demo/hello.exe"));
            assertNotNull(zip.getEntry("demo/.install4j/i4jruntime.jar"));
        }
        // The ".tar.gz" extension is a blanked literal in UnixArchiveBuilder.getFallbackName.
        Map<String, Integer> modes = tarModes(media().resolve("demo_unix_1_2"));
        // Modes are octal: 0640 is read-write for the owner and read-only for the group, and 0755
        // adds execute for everyone, here for the launcher and the lib/ directory.
        assertEquals(0640, modes.get("demo/lib/app.jar"));
        assertEquals(0755, modes.get("demo/hello"));
        assertEquals(0755, modes.get("demo/lib/"));
        // The Windows launcher must not appear in the Unix archive.
        assertFalse(modes.containsKey("demo/hello.exe"));
    }

    @Test
    void outputFilesListTheMediaFiles() throws Exception {
        String project = project(dir, false);
        build(dir, "-D", "release=1.2", project);

        Path zip = media().resolve("demo_windows-x64_1_2.zip");
        Path tar = media().resolve("demo_unix_1_2");
        // Each line has the md5sum binary form: the hash, a space, an asterisk and the file name.
        // digest writes lower-case hex, so the strings compare directly.
        assertTrue(Files.readAllLines(media().resolve("md5sums")).contains(digest("MD5", zip) + " *" + zip.getFileName()));
        assertTrue(Files.readAllLines(media().resolve("sha256sums")).contains(digest("SHA-256", tar) + " *" + tar.getFileName()));
        // Each output.txt line is tab-separated: media id, platform, media type and real path.
        // toRealPath resolves links, so the comparison still holds when the temporary directory
        // sits behind one.
        assertTrue(Files.readAllLines(media().resolve("output.txt")).contains(mediaId(project, 0) + "\twindows\twindowsArchive\t" + zip.toRealPath()));
        String updates = Files.readString(media().resolve("updates.xml"));
        // Attribute order and the tar's exact size are checked as one substring, and the whole
        // file is shown on failure.
        assertTrue(updates.contains("fileName=\"demo_unix_1_2\" newVersion=\"1.2\" newMediaFileId=\"" + mediaId(project, 1) + "\" fileSize=\"" + Files.size(tar) + "\""), updates);
    }

    @Test
    void dryRunWritesNothing() throws Exception {
        // With -t the directory must afterwards hold only dist, the project file and tmp, and no
        // media directory.
        String out = build(dir, "-t", project(dir, false));

        assertTrue(out.contains("Dry run only."), out);
        try (var files = Files.list(dir)) {
            assertEquals(List.of("dist", "p.install4j", "tmp"), files.map(file -> file.getFileName().toString()).sorted().toList());
        }
    }

    @Test
    void optionsSelectTheMediaFilesAndSetVariables() throws Exception {
        String project = project(dir, false);
        // -m picks media by type, so only the Unix archive is built, and release 2.0 gives the
        // suffix 2_0.
        build(dir, "-m", "unixArchive", "-D", "release=2.0", project);
        assertEquals(List.of("demo_unix_2_0"), mediaFiles());

        // -b picks one media file by id. The Unix archive from the first build stays, so both are
        // listed.
        build(dir, "-b", mediaId(project, 0), "-D", "release=3", project);
        assertEquals(List.of("demo_unix_2_0", "demo_windows-x64_3.zip"), mediaFiles());
    }

    @Test
    void buildSelectedBuildsTheSelectionOrAllWhenBuildAllIsSet() throws Exception {
        String project = project(dir, false);
        // With the project as first written, -s builds every media file.
        build(dir, "-s", "-D", "release=1", project);
        assertEquals(List.of("demo_unix_1", "demo_windows-x64_1.zip"), mediaFiles());

        ProjectConfig config = ProjectConfig.loadFromPath(project);
        // With buildAll off and only the second media set selected, the next -s builds just the
        // Unix archive. The change is saved with createFile because build reads the project from
        // disk.
        config.getRuntimes().setBuildAll(false);
        config.getRuntimes().setSelectedMediaSets(List.of(config.getInstallers().findItemById(mediaId(project, 1))));
        config.createFile(new File(project));
        build(dir, "-s", "-D", "release=2", project);
        assertEquals(List.of("demo_unix_1", "demo_unix_2", "demo_windows-x64_1.zip"), mediaFiles());
    }

    @Test
    void warningsArePrintedUnlessSuppressed() throws Exception {
        String project = project(dir, false);
        String warning = "Nothing to do, no media files have been selected for building.";
        // No media file has id 9, so the build prints the warning. The sys.ext.suppress property
        // in the second run silences it.
        assertTrue(build(dir, "-b", "9", project).contains(warning));
        assertFalse(build(dir, "-b", "9", "-D", "sys.ext.suppress.noMediaFilesSelected=true", project).contains(warning));
    }

    @Test
    void aSplashImageWithoutReaderOnlyWarns() throws Exception {
        String project = project(dir, false);
        // The file has a png name but text content, so no image reader can size it.
        Files.writeString(dir.resolve("splash.png"), "not an image");
        ProjectConfig config = ProjectConfig.loadFromPath(project);
        SplashScreenConfig splashScreen = config.getLaunchers().getItems().getFirst().getExecutableSettings().getSplashScreen();
        splashScreen.setShow(true);
        splashScreen.setBitmapFile(dir.resolve("splash.png").toString());
        config.createFile(new File(project));
        String out = build(dir, "-m", "windowsArchive", "-D", "release=1", project);

        // The build reports the sizing problem and still writes the launcher into the zip.
        assertTrue(out.contains("to determine size of splash screen"), out);
        try (ZipFile zip = new ZipFile(media().resolve("demo_windows-x64_1.zip").toFile())) {
            assertNotNull(zip.getEntry("demo/hello.exe"));
        }
    }

    @Test
    void dataFilesAreLzmaCompressedUnlessFaster() throws Exception {
        String project = project(dir, true);
        String out = build(dir, "-D", "release=1", project);

        // The Pack200 warning only appears in the output; the data file below is still written.
        assertTrue(out.contains("Pack200 can only be used with a maximum Java version of 13 or below"), out);
        byte[] data = Files.readAllBytes(media().resolve("demo_windows-x64_1.dat/demo_windows-x64_1.0.dat"));
        // The data file has the LZMA-alone layout: 5 property bytes, then the uncompressed size as
        // a little-endian long at offset 5, then the stream from offset 13.
        Decoder decoder = new Decoder();
        assertTrue(decoder.SetDecoderProperties(Arrays.copyOf(data, 5)));
        try (OutputStream zip = Files.newOutputStream(dir.resolve("data.zip"))) {
            // Code decodes exactly that many bytes into data.zip and returns false on failure,
            // which assertTrue catches.
            assertTrue(decoder.Code(new ByteArrayInputStream(data, 13, data.length - 13), zip, ByteBuffer.wrap(data, 5, 8).order(ByteOrder.LITTLE_ENDIAN).getLong()));
        }
        assertTrue(zipEntries(dir.resolve("data.zip")).contains("lib/app.jar"));

        // With -n the same data file is a plain zip that ZipFile opens without decoding.
        build(dir, "-n", "-D", "release=2", project);
        assertTrue(zipEntries(media().resolve("demo_windows-x64_2.dat/demo_windows-x64_2.0.dat")).contains("lib/app.jar"));
    }

    @Test
    void debugInstallerIsCopiedWithItsLaunchers() throws Exception {
        build(dir, "-g", "-D", "release=1", project(dir, true));

        Path debug = media().resolve("debug_demo_windows-x64_1");
        String launcher = Files.readString(debug.resolve("debug_installer.bat"));
        // The batch file has CRLF line ends, changes into its own directory and puts
        // i4jruntime.jar and user.jar on the classpath.
        assertTrue(launcher.startsWith("@echo off\r\ncd /d \"%~dp0\"\r\njava  -classpath i4jruntime.jar;user.jar com.install4j.runtime.installer.Installer  %*"), launcher);
        // The debug directory must also hold the uninstaller batch file, both jars, the Windows
        // DLL and the data file.
        for (String file : new String[] {"debug_uninstaller.bat", "i4jruntime.jar", "user.jar", "i4jwin.dll.64", "demo_windows-x64_1.0.dat"}) {
            assertTrue(Files.exists(debug.resolve(file)), file);
        }
    }

    private Path media() {
        return dir.resolve("media");
    }

    private List<String> mediaFiles() throws Exception {
        try (var files = Files.list(media())) {
            // Only names starting with demo_ count, which leaves out checksum lists, output.txt,
            // updates.xml and the debug_ directory. Sorting fixes the order.
            return files.map(file -> file.getFileName().toString()).filter(name -> name.startsWith("demo_")).sorted().toList();
        }
    }

    private static Map<String, Integer> tarModes(Path file) throws Exception {
        Map<String, Integer> modes = new TreeMap<>();
        // The file is read as gzip, then as tar; both streams are closed on exit.
        try (InputStream in = Files.newInputStream(file); TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(in))) {
            for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
                // 07777 keeps the permission, setuid, setgid and sticky bits and drops the
                // file-type bits. A repeated entry name keeps its last mode.
                modes.put(entry.getName(), entry.getMode() & 07777);
            }
        }
        return modes;
    }

    private static List<String> zipEntries(Path file) throws Exception {
        try (ZipFile zip = new ZipFile(file.toFile())) {
            // toList collects the names before the zip is closed.
            return zip.stream().map(ZipEntry::getName).toList();
        }
    }

    private static String digest(String algorithm, Path file) throws Exception {
        // Reads the whole file into memory; HexFormat.of() writes lower-case hex.
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(file)));
    }
}
