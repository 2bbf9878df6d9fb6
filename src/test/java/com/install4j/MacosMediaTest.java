/*
 * Builds macOS media through the command line application and inspects the result with bsdtar,
 * llvm-objdump, 7z and a property list parser. The shared build helper writes the launcher
 * templates, runtime jars and a blank 256-pixel icon where the build reads them. It then creates a
 * project with two launchers, hello and second, adds one media file of the requested type and lets
 * the test adjust the project. Finally it saves the project as p.install4j and compiles it into
 * the out folder. build points java.io.tmpdir at the test folder, and restoreTempDir puts back the
 * value captured when the class loaded.
 */
package com.install4j;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.install4j.codesigning.SigningTestKeys;
import com.install4j.compiler.macos.icon.IcnsHelper;
import com.install4j.config.ProjectConfig;
import com.install4j.config.jre.JreBundleSource;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.macos.*;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.settings.CodeSigningConfig;
import com.install4j.config.settings.KeySourceType;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.runtime.installer.platform.win32.Common;
import nativetemplates.MacosTemplates;
import nativetemplates.RuntimeJar;
import standin.TimestampServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.*;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.zip.ZipFile;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Builds macOS media from the command line. The maker's launcher stubs, runtime jars and default icons
 * are stand-ins (stubs/nativetemplates) put where the build looks for them; the messages are the
 * program's own.
 */
class MacosMediaTest {
    /**
     * Captured once when the class loads, so restoreTempDir can undo the change build makes.
     */
    private static final String TMP_DIR = System.getProperty("java.io.tmpdir");
    /**
     * One entry that every built Localizable.strings checked here must contain.
     */
    private static final String NON_WRITABLE = "\"NonWritablePackDir\"=\"The installer cannot write to its folder. Please copy it to a writable folder first.\";";

    @TempDir
    Path dir;

    @AfterEach
    void restoreTempDir() {
        System.setProperty("java.io.tmpdir", TMP_DIR);
    }

    @Test
    void singleBundleArchiveAsTgz() throws Exception {
        File tgz = build(MacosArchiveMedia::new, ArchiveType.TGZ, ExecutableMode.GUI);
        // The name joins the short name, macos and the version, with the dot in 1.0 turned into an
        // underscore.
        assertEquals("hello_macos_1_0.tgz", tgz.getName());
        Path contents = extract(tgz).resolve("hello.app/Contents");

        NSDictionary plist = (NSDictionary) PropertyListParser.parse(contents.resolve("Info.plist").toFile());
        assertEquals("hello", plist.get("CFBundleName").toJavaObject());
        // The bundle identifier joins a fixed prefix, the project's application id and the id of
        // the launcher the archive is bound to.
        assertEquals("com.install4j.1234-5678-9012-3456." + launcherId(0), plist.get("CFBundleIdentifier").toJavaObject());
        assertEquals("1.0.0", plist.get("CFBundleShortVersionString").toJavaObject());
        assertEquals("JavaApplicationStub", plist.get("CFBundleExecutable").toJavaObject());
        assertEquals("app.icns", plist.get("CFBundleIconFile").toJavaObject());
        assertEquals("APPL????", Files.readString(contents.resolve("PkgInfo")));
        // The 256x256 PNG written by build must be kept at full size in the icns file.
        assertEquals(256, IcnsHelper.getMaxIconSize(contents.resolve("Resources/app.icns").toFile()));
        byte[] strings = Files.readAllBytes(contents.resolve("Resources/app/.install4j/Messages.bundle/Contents/Resources/en.lproj/Localizable.strings"));
        // The first two bytes must be the UTF-16 little-endian byte order mark, which is why the
        // file is then decoded as UTF_16LE.
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xfe}, Arrays.copyOf(strings, 2));
        assertTrue(new String(strings, StandardCharsets.UTF_16LE).contains(NON_WRITABLE));

        Path stub = contents.resolve("MacOS/JavaApplicationStub");
        assertTrue(stub.toFile().canExecute());
        // The stub must carry a code signature load command after the build.
        assertTrue(run("llvm-objdump", "--macho", "--private-headers", stub.toString()).contains("LC_CODE_SIGNATURE"));
    }

    @Test
    void topLevelFileWithoutModeOverrideGetsTheDefaultFileMode() throws Exception {
        Path readme = Files.writeString(dir.resolve("readme.txt"), "read me");
        File tgz = build(MacosArchiveMedia::new, ArchiveType.TGZ, ExecutableMode.GUI, project -> {
            TopLevelFile file = new TopLevelFile(project);
            file.setName("readme.txt");
            file.setSourcePath(readme.toString());
            ((MacosMediaBase) project.getInstallers().getItems().get(0)).getTopLevelFiles().getItems().add(file);
        });
        String listing = run("bsdtar", "-tvzf", tgz.getPath());
        // Finds the listing line for readme.txt, and fails with the whole listing when the file is
        // not in the archive.
        String line = listing.lines().filter(l -> l.endsWith("readme.txt")).findFirst().orElseThrow(() -> new AssertionError(listing));
        // No mode override was set on the file, so it gets rw-r--r--.
        assertTrue(line.startsWith("-rw-r--r--"), line);
    }

    @Test
    void aMissingTopLevelFileOnlyWarns() throws Exception {
        File tgz = build(MacosArchiveMedia::new, ArchiveType.TGZ, ExecutableMode.GUI, project -> {
            TopLevelFile file = new TopLevelFile(project);
            file.setName("readme.txt");
            file.setSourcePath(dir.resolve("missing.txt").toString());
            ((MacosMediaBase) project.getInstallers().getItems().get(0)).getTopLevelFiles().getItems().add(file);
        });
        // The source file does not exist, yet the build still produces the archive, and the file
        // is simply left out of it.
        assertFalse(run("bsdtar", "-tzf", tgz.getPath()).contains("readme.txt"));
    }

    @Test
    void folderArchiveHoldsAnAppForEachLauncher() throws Exception {
        // A folder archive puts everything under a hello folder, with one .app per launcher.
        Path folder = extract(build(MacosFolderArchiveMedia::new, ArchiveType.TGZ, ExecutableMode.GUI)).resolve("hello");
        for (int i = 0; i < 2; i++) {
            // Indexes 0 and 1 follow the order in which build adds the launchers.
            String name = i == 0 ? "hello" : "second";
            NSDictionary plist = (NSDictionary) PropertyListParser.parse(folder.resolve(name + ".app/Contents/Info.plist").toFile());
            assertEquals(name, plist.get("CFBundleName").toJavaObject());
            assertEquals("com.install4j.1234-5678-9012-3456." + launcherId(i), plist.get("CFBundleIdentifier").toJavaObject());
            assertEquals("1.0.0", plist.get("CFBundleShortVersionString").toJavaObject());
        }
        // The message bundle sits once at folder level, outside the app bundles.
        assertTrue(Files.readString(folder.resolve(".install4j/Messages.bundle/Contents/Resources/en.lproj/Localizable.strings"), StandardCharsets.UTF_16LE).contains(NON_WRITABLE));
    }

    @Test
    void folderInstallerHoldsTheInstallerAppItsDataAndTheUninstaller() throws Exception {
        // The iso installer type still gives a file ending in .dmg, but one bsdtar can unpack
        // directly, as the last mediaFormats row also shows.
        File iso = build(MacosFolderMedia::new, ArchiveType.DMG, ExecutableMode.GUI, "-D", "sys.ext.macInstallerType=iso");
        Path contents = Files.createDirectories(dir.resolve("x"));
        run("bsdtar", "-xf", iso.getPath(), "-C", contents.toString());
        contents = contents.resolve("My Application Installer.app/Contents");
        // Plain files are rw-r--r-- and the stub is executable rwxr-xr-x.
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(contents.resolve("Info.plist"))));
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(contents.resolve("MacOS/JavaApplicationStub"))));
        String strings = Files.readString(contents.resolve("Resources/en.lproj/Localizable.strings"), StandardCharsets.UTF_16LE);
        assertTrue(strings.contains("\"WizardCaption\"=\"Setup\";") && strings.contains("\"PrepareInstaller\"=\"Preparing the %1$@ installer...\";"), strings);
        // 0.dat is a zip that must hold both launcher apps and the uninstaller app with its icon.
        try (ZipFile data = new ZipFile(contents.resolve("Resources/app/0.dat").toFile())) {
            for (String entry : new String[] {"hello.app/Contents/Info.plist", "second.app/Contents/Info.plist", ".install4j/uninstall.app/Contents/Info.plist",
                    ".install4j/uninstall.app/Contents/Resources/app.icns"}) {
                assertNotNull(data.getEntry(entry), entry);
            }
        }
    }

    @Test
    void consoleLauncherInFolderArchiveCarriesItsPlist() throws Exception {
        // In CONSOLE mode the first launcher is a bare executable in the folder instead of an app
        // bundle; the second launcher stays GUI.
        Path launcher = extract(build(MacosFolderArchiveMedia::new, ArchiveType.TGZ, ExecutableMode.CONSOLE)).resolve("hello/hello");
        String headers = run("llvm-objdump", "--macho", "--private-headers", "--section-headers", launcher.toString());
        assertTrue(headers.contains("com.install4j") && headers.contains("LC_CODE_SIGNATURE"), headers);
        byte[] bytes = Files.readAllBytes(launcher);
        // The embedded binary plist is found by its bplist00 header.
        int start = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("bplist00");
        // The 4 bytes just before the header are read as a little-endian length n, so the plist
        // spans bytes start to start + n.
        int length = ByteBuffer.wrap(bytes, start - 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        NSDictionary plist = (NSDictionary) PropertyListParser.parse(Arrays.copyOfRange(bytes, start, start + length));
        assertEquals("hello", plist.get("CFBundleName").toJavaObject());
    }

    /**
     * Each row gives the media kind, the archive type, the installer type passed with -D, the
     * expected file suffix, whether the disk image trailer is expected, and an entry the listing
     * must contain.
     */
    @ParameterizedTest
    @CsvSource({
            "archive,       DMG,      dmg, .dmg, true,  hello.app/Contents/MacOS/JavaApplicationStub",
            "archive,       APPSTORE, dmg, .pkg, false, Payload",
            "folderArchive, DMG,      dmg, .dmg, true,  hello/hello.app/Contents/Info.plist",
            "folderArchive, APPSTORE, dmg, .pkg, false, PackageInfo",
            "folder,        DMG,      dmg, .dmg, true,  .DS_Store",
            "folder,        DMG,      tgz, .tgz, false, My Application Installer.app/Contents/Resources/en.lproj/MainMenu.nib",
            "folder,        DMG,      iso, .dmg, false, My Application Installer.app/Contents/Resources/app/user.jar"})
    void mediaFormats(String type, ArchiveType archiveType, String installerType, String suffix, boolean udif, String entry) throws Exception {
        // Any kind other than archive or folderArchive builds folder media.
        Function<ProjectConfig, InstallerConfigBase> media = switch (type) {
            case "archive" -> MacosArchiveMedia::new;
            case "folderArchive" -> MacosFolderArchiveMedia::new;
            default -> MacosFolderMedia::new;
        };
        File file = build(media, archiveType, ExecutableMode.GUI, "-D", "sys.ext.macInstallerType=" + installerType);
        assertTrue(file.getName().endsWith(suffix), file.getName());
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Reads the 4 bytes that start 512 bytes before the end; koly there marks a UDIF image,
        // expected only on rows marked true.
        assertEquals(udif, new String(bytes, bytes.length - 512, 4, StandardCharsets.US_ASCII).equals("koly"));
        // Files ending in .tgz are listed with bsdtar, and every other format with 7z.
        String listing = suffix.equals(".tgz") ? run("bsdtar", "-tzf", file.getPath()) : run("7z", "l", "-ba", file.getPath());
        assertTrue(listing.contains(entry), listing);
    }

    @Test
    void notarizesWithTheNotaryTool() throws Exception {
        // The signing settings below read key.p12 and key.der from the folder this call writes its
        // keys into.
        SigningTestKeys.writeKeys(dir.toFile(), "CN=Developer ID Application: A (1)");
        // The notary tool setting is a full command line that runs a NotaryTool class in a new JVM
        // with this test's class path.
        System.setProperty("install4j.notaryTool", Path.of(System.getProperty("java.home"), "bin", "java") + " -cp " + System.getProperty("java.class.path") + " standin.NotaryTool");
        // A poll interval of 0 keeps the build from waiting between status checks.
        System.setProperty("install4j.notarizationPollSeconds", "0");
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The notarization result is checked only in printed output, so System.out is captured for
        // the length of the build.
        System.setOut(new PrintStream(log, true));
        try (TimestampServer timestampServer = new TimestampServer(0)) {
            // The timestamp server's rfc3161 URL becomes the macOS timestamp setting while the
            // server is open.
            System.setProperty("install4j.macTimestampUrl", timestampServer.getUrl("rfc3161"));
            build(MacosArchiveMedia::new, ArchiveType.DMG, ExecutableMode.GUI, project -> {
                CodeSigningConfig signing = project.getTemplates().getCodeSigning();
                signing.setMacEnabled(true);
                signing.setMacKeySource(KeySourceType.PKCS12);
                signing.setMacPkcs12File(dir.resolve("key.p12").toString());
                signing.setMacNotarize(true);
                signing.setMacApiIssuer("issuer");
                signing.setMacApiKey("key");
                signing.setMacApiPrivateKey(dir.resolve("key.der").toString());
            }, "--mac-keystore-password=secret");
        } finally {
            // Restores stdout and clears the properties even if the build fails, so later tests do
            // not inherit them.
            System.setOut(out);
            System.clearProperty("install4j.notaryTool");
            System.clearProperty("install4j.notarizationPollSeconds");
            System.clearProperty("install4j.macTimestampUrl");
        }
        // Echoes the captured output so it still shows in the test log.
        System.out.println(log);
        assertTrue(log.toString().contains("Notarization of hello_macos_1_0.dmg accepted"), log.toString());
    }

    private File build(Function<ProjectConfig, InstallerConfigBase> mediaType, ArchiveType archiveType, ExecutableMode mode, String... args) throws Exception {
        // Builds with no extra project setup.
        return build(mediaType, archiveType, mode, project -> {}, args);
    }

    private File build(Function<ProjectConfig, InstallerConfigBase> mediaType, ArchiveType archiveType, ExecutableMode mode, Consumer<ProjectConfig> setup, String... args) throws Exception {
        // Keeps the build's temporary files inside the test folder; restoreTempDir resets the
        // property after each test.
        System.setProperty("java.io.tmpdir", dir.toString());
        Install4JApplication application = Install4JApplication.getInstance();
        // Templates and runtime jars must be in the application's folders before the compile reads
        // them.
        MacosTemplates.main(new String[] {dir.resolve("macos").toString(), application.getResourceDir().getPath(), Common.getMacLibraryFilename(0), Common.getMacLibraryFilename(1)});
        RuntimeJar.main(new String[] {application.getLibDirectory().getPath()});
        File png = dir.resolve("icon.png").toFile();
        // A blank 256x256 image, the size singleBundleArchiveAsTgz expects to find in the icns.
        ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB), "png", png);

        ProjectConfig project = ProjectConfig.createRootElement();
        project.getTemplates().setShortName("hello");
        project.getTemplates().setVersion("1.0");
        project.getTemplates().setApplicationId("1234-5678-9012-3456");
        Launcher2 launcher = null;
        for (String name : new String[] {"hello", "second"}) {
            Launcher2 added = new Launcher2(project);
            added.setName(name);
            added.setIconImageFiles(List.of(png));
            ExecutableConfig executable = added.getExecutableSettings().getExecutableConfig();
            executable.setName(name);
            // Only the first launcher, hello, takes the requested mode; second is always GUI.
            executable.setExecutableMode(launcher == null ? mode : ExecutableMode.GUI);
            executable.setIconSet(true);
            added.getExecutableSettings().getJavaLauncherConfig().setMainClass("app.Main");
            project.getLaunchers().addItem(added);
            // Keeps launcher pointing at the first launcher added, hello.
            launcher = launcher == null ? added : launcher;
        }
        InstallerConfigBase media = mediaType.apply(project);
        media.initDefaults();
        // No JRE is bundled into the media.
        media.getCachedDescriptor().setSource(JreBundleSource.NONE);
        // An archive holds a single app, so it is bound to the first launcher.
        if (media instanceof MacosArchiveMedia archive) {
            archive.setLauncherId(launcher.getId());
        }
        if (media instanceof MacosMediaBase base) {
            base.setArchiveType(archiveType);
        }
        project.getInstallers().addItem(media);
        // setup runs after the media file is added, so it can reach that file through
        // getInstallers.
        setup.accept(project);
        File file = dir.resolve("p.install4j").toFile();
        project.createFile(file);

        List<String> all = new ArrayList<>(List.of(args));
        // Extra arguments go before -d and the project path.
        all.addAll(List.of("-d", dir.resolve("out").toString(), file.getPath()));
        CommandLineApp.CommandLineOptions options = (CommandLineApp.CommandLineOptions) new CommandLineApp().getOptions();
        options.parse(all.toArray(String[]::new));
        // The options must be applied before the config is loaded.
        application.applyCommandLine(options);
        // Handing the loaded config to onConfigLoaded runs the compile that fills out.
        application.onConfigLoaded(application.loadConfig(file.getPath()));
        try (var files = Files.list(dir.resolve("out"))) {
            // Returns the first output file starting with hello_; each test builds a single media
            // file.
            return files.filter(f -> f.getFileName().toString().startsWith("hello_")).findFirst().orElseThrow().toFile();
        }
    }

    // the id of the built project's launcher at the index (0: hello, 1: second)
    private String launcherId(int index) throws Exception {
        // Reads the launcher ids back from the saved project file.
        return ProjectConfig.loadFromPath(dir.resolve("p.install4j").toString()).getLaunchers().getItems().get(index).getId();
    }

    private Path extract(File tgz) throws Exception {
        // Every call extracts into the same x folder.
        Path target = Files.createDirectories(dir.resolve("x"));
        run("bsdtar", "-xzf", tgz.getPath(), "-C", target.toString());
        return target;
    }

    private static String run(String... command) throws Exception {
        // stderr is merged into stdout, so the failure message shows all the output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read fully before waitFor, so a full pipe cannot stall the process.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
