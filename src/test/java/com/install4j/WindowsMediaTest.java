package com.install4j;

import com.install4j.compiler.MediaBuilder;
import com.install4j.codesigning.SigningTestKeys;
import com.install4j.compiler.build.SigningPlatform;
import com.install4j.config.Install4JApplicationConfig;
import com.install4j.config.ProjectConfig;
import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.application.LinkConfig;
import com.install4j.config.application.ScreenConfig;
import com.install4j.config.jre.JreBundleSource;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.launcher2.LauncherUrlHandler;
import com.install4j.config.launcher2.MsixMedia;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.MsiProductIdType;
import com.install4j.config.media.WindowsInstallerMedia;
import com.install4j.config.settings.CodeSigningConfig;
import com.install4j.config.settings.JreModules;
import com.install4j.config.settings.KeySourceType;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.launcher2.BuildException;
import com.install4j.msi.MsiTemplate;
import com.install4j.runtime.installer.config.MsiScope;
import com.install4j.runtime.installer.platform.win32.Common;
import com.install4j.security.CertificateChain;
import nativetemplates.RuntimeJar;
import nativetemplates.WindowsTemplates;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.nio.charset.StandardCharsets.*;
import static org.junit.jupiter.api.Assertions.*;

class WindowsMediaTest {
    private static final String NAME = "hello_windows-x64_1_2_3";

    @TempDir
    Path dir;

    @Test
    void installerExecutableWithItsLaunchers() throws Exception {
        ProjectConfig project = project();
        project.getLaunchers().addItem(launcher(project, "cli", ExecutableMode.CONSOLE));
        Launcher2 service = launcher(project, "svc", ExecutableMode.SERVICE);
        service.getExecutableSettings().getExecutableConfig().getVersionInfo().setIncluded(true);
        service.getExecutableSettings().getExecutableConfig().getVersionInfo().setProductName("Service");
        project.getLaunchers().addItem(service);
        WindowsInstallerMedia media = media(new WindowsInstallerMedia(project));
        media.setAllowMultipleInstallations(true);
        project.getInstallers().addItem(media);
        byte[] bytes = Files.readAllBytes(build(project, "windows", true).resolve(NAME + ".exe"));

        Exe installer = Exe.read(bytes);
        assertEquals(List.of(3, 14, 16, 24), installer.resources.keySet().stream().sorted().toList(), "icon, version info, manifest");
        assertTrue(installer.resources.get(16).matches("(?s).*ProductName\0+Hello\0.*ProductVersion\0+1.2.3\0.*"), installer.resources.get(16));
        assertEquals("1", installer.strings.get(20101), "installer flag");
        assertEquals("1", installer.strings.get(20107), "allow multiple installations");
        assertEquals("Preparing the Hello installer...", installer.strings.get(20007), "from the messages file");
        assertTrue(installer.strings.get(121).contains("i4jruntime.jar"), "class path");

        Map<String, Exe> launchers = new HashMap<>(); // from the payload, a zip file
        unzip(new ByteArrayInputStream(bytes, new String(bytes, ISO_8859_1).indexOf("PK\3\4"), bytes.length)).forEach((name, data) -> {
            if (name.endsWith(".exe")) {
                launchers.put(name.replaceAll(".*/|\\.exe", ""), Exe.read(data));
            }
        });
        for (String expected : List.of("hello 2 1", "cli 3 2", "svc 3 4", "uninstall 2 1")) { // name, GUI or console subsystem, type (4: auto-start service)
            Exe launcher = launchers.get(expected.split(" ")[0]);
            assertEquals(expected, expected.split(" ")[0] + " " + launcher.subsystem + " " + launcher.strings.get(107));
        }
        assertEquals("app.cli", launchers.get("cli").strings.get(122));
        assertTrue(launchers.get("svc").strings.containsKey(20017), "service directory");
        assertTrue(launchers.get("svc").resources.get(16).matches("(?s).*CompanyName\0+Acme\0.*ProductName\0+Service\0.*ProductVersion\0+1.2.3\0.*"), "publisher and version of the project");
        assertFalse(launchers.get("hello").resources.containsKey(16));
        assertEquals("Uninstall hello", launchers.get("uninstall").strings.get(101), "from the messages file");
    }

    @Test
    void aLinkedScreenWithANestedLinkWhoseTargetIsMissingIsBuilt() throws Exception {
        ProjectConfig project = project();
        WindowsInstallerMedia media = media(new WindowsInstallerMedia(project));
        project.getInstallers().addItem(media);
        List<ApplicationConfig> applications = project.getMedia().getApplications();
        ScreenConfig uninstallerScreen = (ScreenConfig) applications.get(1).getScreens().get(0);
        uninstallerScreen.getActionConfigs().add(new LinkConfig(project)); // a link whose target is missing
        applications.get(0).getScreens().add(new LinkConfig(project, uninstallerScreen, ""));
        Path out = build(project, "windows", false);
        // as the IDE builds, from the project in memory
        Install4JApplication application = Install4JApplication.getInstance();
        new MediaBuilder(project, application, application.getBuildSettings(), List.of(media), new HashMap<>()).resetCancelled();
        assertTrue(Files.exists(out.resolve(NAME + ".exe")));
    }

    @Test
    void jreBundleGeneratedFromTheProjectsRelease() throws Exception {
        Path jdk; // the machine's Debian JDK 17 with jmods, the stand-in provider's one release
        try (Stream<Path> jdks = Files.list(Path.of("/usr/lib/jvm"))) {
            jdk = jdks.filter(p -> p.getFileName().toString().startsWith("java-17-openjdk-") && Files.isDirectory(p.resolve("jmods"))).findFirst().orElseThrow();
        }
        String version = Files.readString(jdk.resolve("release")).replaceAll("(?s).*JAVA_VERSION=\"([^\"]+)\".*", "$1");
        System.setProperty("jdk.standin.home", jdk.toString());
        ProjectConfig project = project();
        project.getTemplates().getJreBundles().setRelease(version);
        List<ConfigSection> modules = project.getTemplates().getJreBundles().getModules().getModules(); // preset JRE
        for (String name : List.of("java.sql", "java.smartcardio")) {
            JreModules.Module module = new JreModules.Module(project);
            module.setName(name);
            module.setExclude(name.equals("java.smartcardio"));
            modules.add(module);
        }
        WindowsInstallerMedia media = media(new WindowsInstallerMedia(project));
        media.getCachedDescriptor().setSource(JreBundleSource.GENERATED); // the media file's own release stays empty
        project.getInstallers().addItem(media);
        try {
            String installer = new String(Files.readAllBytes(build(project, "windows", true).resolve(NAME + ".exe")), ISO_8859_1);
            assertTrue(installer.contains("jre.tar.gz") && installer.contains("jreVersion=\"" + version + "\""), "the bundle and its version in the installer's config");
            Map<String, String> runtime = new HashMap<>(); // the bundle's entries, the release file's text for it
            try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new ByteArrayInputStream(
                    installer.substring(installer.indexOf("\u001f\u008b\u0008", installer.indexOf("jre.tar.gz"))).getBytes(ISO_8859_1))))) {
                for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
                    runtime.put(entry.getName(), new String(tar.readAllBytes(), UTF_8));
                }
            }
            String release = runtime.get("release");
            assertTrue(release.matches("(?s).*MODULES=\".*\\bjava\\.base\\b.*") && release.contains("java.sql") && release.contains("java.desktop"), release);
            assertFalse(release.contains("java.smartcardio") || release.contains("jdk.compiler"), release);
            assertFalse(runtime.keySet().stream().anyMatch(name -> name.startsWith("jmods")), runtime.keySet().toString());
        } finally {
            System.clearProperty("jdk.standin.home");
        }
    }

    @Test
    void a64BitMediaFileTakesAJreBundleNamedX86_64() throws Exception {
        Path jre = dir.resolve("windows-x86_64-17.0.2.tar.gz"); // named from the JDK's OS_ARCH, as the program names bundles
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(Files.newOutputStream(jre)))) {
            TarArchiveEntry release = new TarArchiveEntry("release");
            release.setSize(0);
            tar.putArchiveEntry(release);
            tar.closeArchiveEntry();
        }
        ProjectConfig project = project();
        WindowsInstallerMedia media = media(new WindowsInstallerMedia(project)); // 64-bit x86 by default
        media.getCachedDescriptor().setSource(JreBundleSource.PRE_CREATED);
        media.getCachedDescriptor().setIncludedJre(jre.toString());
        media.getCachedDescriptor().setPlatform(jre.toString().replace(".tar.gz", ""));
        project.getInstallers().addItem(media);
        buildWithKeyStores(project, "windows", new HashMap<>());
        String installer = new String(Files.readAllBytes(dir.resolve("out").resolve(NAME + ".exe")), ISO_8859_1);
        assertTrue(installer.contains("jreVersion=\"17.0.2\""), "the bundle in the installer's config");
    }

    @Test
    void msiWrapper() throws Exception {
        ProjectConfig project = project();
        WindowsInstallerMedia media = media(new WindowsInstallerMedia(project));
        media.setMsi(true);
        media.setMsiScope(MsiScope.PER_USER);
        media.setMsiProductIdType(MsiProductIdType.CUSTOM);
        media.setMsiCustomProductId(" {12345678-1234-1234-1234-123456789ABC} ");
        project.getInstallers().addItem(media);
        try (POIFSFileSystem msi = new POIFSFileSystem(build(project, "windows", true).resolve(NAME + ".msi").toFile(), true)) {
            SummaryInformation summary = (SummaryInformation) PropertySetFactory.create(msi.getRoot(), SummaryInformation.DEFAULT_STREAM_NAME);
            assertEquals(List.of("Hello", "Acme", 8), List.of(summary.getSubject(), summary.getAuthor(), summary.getWordCount()), "8: per user, no elevation");
            StringBuilder streams = new StringBuilder();
            for (Entry entry : msi.getRoot()) {
                streams.append(new String(msi.createDocumentInputStream(entry.getName()).readAllBytes(), ISO_8859_1));
            }
            assertTrue(streams.toString().contains("{12345678-1234-1234-1234-123456789ABC}"), "the custom product code");
            assertTrue(streams.toString().contains("MSIINSTALLPERUSER"));
            assertTrue(streams.toString().contains("Preparing the Hello installer..."), "the wrapper's messages");
            Exe.read(streams.substring(streams.indexOf("MZ")).getBytes(ISO_8859_1)); // the installer in the Binary table
        }
    }

    @Test
    void msixPackage() throws Exception {
        ProjectConfig project = project();
        MsixMedia media = media(new MsixMedia(project));
        media.setAppInstallerUrl("https://example.com/hello.appinstaller");
        LauncherUrlHandler webLink = new LauncherUrlHandler(project);
        webLink.setExtension("https://example.com/open");
        webLink.setLauncherId(project.getLaunchers().getItems().getFirst().getId());
        media.getAssociations().add(webLink);
        project.getInstallers().addItem(media);
        Path out = build(project, "msix", true);
        Map<String, byte[]> parts = unzip(Files.newInputStream(out.resolve(NAME + ".msix")));
        assertTrue(parts.keySet().containsAll(List.of("[Content_Types].xml", "hello.exe", ".install4j/i4jruntime.jar", "Assets/Square44x44Logo.targetsize-16.png")), parts.keySet().toString());
        String manifest = new String(parts.get("AppxManifest.xml"), UTF_8);
        assertTrue(manifest.contains("Version=\"1.2.3.0\"") && manifest.contains("Executable=\"hello.exe\"") && manifest.contains("<uap3:Host Name=\"example.com\" />"), manifest);
        Matcher file = Pattern.compile("<File Name=\"([^\"]+)\" Size=\"(\\d+)\" LfhSize=\"\\d+\"><Block Hash=\"([^\"]+)\"").matcher(new String(parts.get("AppxBlockMap.xml"), UTF_8));
        int files = 0;
        for (; file.find(); files++) {
            byte[] part = parts.get(file.group(1).replace('\\', '/'));
            assertEquals(part.length, Integer.parseInt(file.group(2)));
            assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(part)), file.group(3), "one block: " + file.group(1));
        }
        assertEquals(parts.size() - 2, files, "every part but the block map and the content types");
        assertTrue(Files.readString(out.resolve("hello.appinstaller")).contains("Uri=\"https://example.com/" + NAME + ".msix\""));
        assertTrue(Files.readString(out.resolve("windows-app-web-link.json")).contains("\"packageFamilyName\": \"hello_"));
    }

    @Test
    void aSigningCommandIsNotReplacedByAKeyStoreOfAnEarlierBuild() throws Exception {
        SigningTestKeys.writeKeys(dir.toFile(), "CN=Old");
        ProjectConfig project = project();
        CodeSigningConfig signing = project.getTemplates().getCodeSigning();
        signing.setWindowsEnabled(true);
        signing.setWindowsKeySource(KeySourceType.EXECUTABLE);
        signing.setWindowsExecutable("touch " + dir.resolve("signed"));
        project.getInstallers().addItem(media(new WindowsInstallerMedia(project)));
        System.setProperty("install4j.timestampUrl", ""); // no timestamp server, should the old key sign
        try {
            buildWithKeyStores(project, "windows", new HashMap<>(Map.of(SigningPlatform.WINDOWS, SigningTestKeys.unlockedStore(dir.toFile()))));
        } finally {
            System.clearProperty("install4j.timestampUrl");
        }
        assertTrue(Files.exists(dir.resolve("signed")), "the executables went to the signing command");
    }

    @Test
    void faultsInTheSettingsEndTheBuild() throws Exception {
        ProjectConfig project = project();
        project.getTemplates().setPublisher("");
        WindowsInstallerMedia msi = media(new WindowsInstallerMedia(project));
        msi.setMsi(true);
        MsixMedia msix = media(new MsixMedia(project));
        msix.setCreateForStore(true);
        msix.setStorePublisherId("O=Acme");
        project.getInstallers().addItem(msi);
        project.getInstallers().addItem(msix);
        assertEquals("For MSI media files a publisher must be specified in General Settings -> Application Info", failure(project, "windows"));
        assertTrue(failure(project, "msix").startsWith("The Microsoft Store publisher ID \"O=Acme\" is not valid"));
    }

    private String failure(ProjectConfig project, String mediaType) throws Exception {
        build(project, mediaType, false);
        Install4JApplication application = Install4JApplication.getInstance();
        ProjectConfig config = (ProjectConfig) application.loadConfig(dir.resolve("p.install4j").toString());
        // what onConfigLoaded does, without the exit that ends a failed build
        List<InstallerConfigBase> media = config.getInstallers().getItems().stream().filter(item -> item.getElementName().equals(mediaType)).toList();
        return assertThrows(BuildException.class, () -> new MediaBuilder(config, application, application.getBuildSettings(), media, new HashMap<>()).resetCancelled()).getMessage();
    }

    // builds as onConfigLoaded does, handing on the key stores of an earlier build, but throws what would end the build
    private void buildWithKeyStores(ProjectConfig project, String mediaType, Map<SigningPlatform, CertificateChain> keyStores) throws Exception {
        build(project, mediaType, false);
        Install4JApplication application = Install4JApplication.getInstance();
        ProjectConfig config = (ProjectConfig) application.loadConfig(dir.resolve("p.install4j").toString());
        List<InstallerConfigBase> media = config.getInstallers().getItems().stream().filter(item -> item.getElementName().equals(mediaType)).toList();
        new MediaBuilder(config, application, application.getBuildSettings(), media, keyStores).resetCancelled();
    }

    private static Map<String, byte[]> unzip(InputStream in) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    private static ProjectConfig project() throws Exception {
        ProjectConfig project = ProjectConfig.loadFromPath(new File(Install4JApplication.getInstance().getConfigDir(), "template.install4j").getPath());
        Install4JApplicationConfig application = project.getTemplates();
        application.setName("Hello");
        application.setShortName("hello");
        application.setVersion("1.2.3");
        application.setPublisher("Acme");
        project.getMedia().loadDefaultStyles();
        project.getLaunchers().addItem(launcher(project, "hello", ExecutableMode.GUI));
        return project;
    }

    private static Launcher2 launcher(ProjectConfig project, String name, ExecutableMode mode) {
        Launcher2 launcher = new Launcher2(project);
        launcher.getExecutableSettings().getExecutableConfig().setName(name);
        launcher.getExecutableSettings().getExecutableConfig().setExecutableMode(mode);
        launcher.getExecutableSettings().getJavaConfig().setMainClass("app." + name);
        return launcher;
    }

    private static <T extends InstallerConfigBase> T media(T media) {
        media.initDefaults();
        media.getCachedDescriptor().setSource(JreBundleSource.NONE);
        return media;
    }

    // writes the project and builds its media of a type from the command line into the returned directory
    private Path build(ProjectConfig project, String mediaType, boolean run) throws Exception {
        Install4JApplication application = Install4JApplication.getInstance();
        // the stand-ins of the maker's templates go where the program looks for them, as bin/compiler puts them
        String resourceDir = application.getResourceDir().getPath();
        WindowsTemplates.main(new String[] {resourceDir, Common.getWinLibraryFilename(0)});
        MsiTemplate.main(new String[] {resourceDir});
        RuntimeJar.main(new String[] {application.getLibDirectory().getPath()});
        File file = dir.resolve("p.install4j").toFile();
        project.createFile(file);
        CommandLineApp.CommandLineOptions options = (CommandLineApp.CommandLineOptions) new CommandLineApp().getOptions();
        options.parse(new String[] {"-m", mediaType, "-d", dir.resolve("out").toString(), file.getPath()});
        application.applyCommandLine(options);
        if (run) {
            application.onConfigLoaded(application.loadConfig(file.getPath()));
        }
        return dir.resolve("out");
    }

    /**
     * The resources of an executable and the strings of its configuration block, whose checksum is
     * checked.
     */
    private record Exe(short subsystem, Map<Integer, String> resources, Map<Integer, String> strings) {
        static Exe read(byte[] bytes) {
            ByteBuffer pe = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            int header = pe.getInt(0x3c) + 24;
            int section = header + pe.getShort(header - 4) + 40 * (pe.getShort(header - 18) - 1); // the last one, .rsrc
            int root = pe.getInt(section + 20);
            Map<Integer, String> resources = new HashMap<>();
            for (int i = 0; i < pe.getShort(root + 14); i++) {
                int ids = root + (pe.getInt(root + 20 + 8 * i) & 0x7fffffff);
                int entry = root + pe.getInt(root + (pe.getInt(ids + 20) & 0x7fffffff) + 20);
                resources.put(pe.getInt(root + 16 + 8 * i), new String(bytes, pe.getInt(entry) + root - pe.getInt(section + 12), pe.getInt(entry + 4), UTF_16LE));
            }
            int block = root + pe.getInt(section + 16);
            assertEquals(0xE8E413D5, pe.getInt(block));
            CRC32 crc = new CRC32();
            crc.update(bytes, block + 20, (int) pe.getLong(block + 12));
            assertEquals((int) crc.getValue(), pe.getInt(block + 8));
            Map<Integer, String> strings = new HashMap<>();
            pe.position(block + 20);
            for (int charSize = 1; charSize <= 2; charSize++) { // the launcher's strings in UTF-8, then the string resources
                for (int i = pe.getInt(); i > 0; i--) {
                    int key = pe.getInt();
                    int length = pe.getInt() * charSize;
                    strings.put(key, new String(bytes, pe.position(), length, charSize == 1 ? UTF_8 : UTF_16LE));
                    pe.position(pe.position() + length);
                }
            }
            return new Exe(pe.getShort(header + 68), resources, strings);
        }
    }
}
