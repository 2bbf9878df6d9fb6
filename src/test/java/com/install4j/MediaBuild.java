/*
 * Prepares and builds small projects through the application's command-line path for build tests.
 * project writes the distribution files and lays the native templates and runtime jar into the
 * application's resource and lib directories and into dir/tmp. It then assembles the project model
 * in memory and saves it. mediaId reads ids back from the saved file. build parses and applies the
 * command-line arguments, then loads the project while output is captured. All of them assume
 * getInstance already returns an initialised application.
 */
package com.install4j;

import com.install4j.config.ProjectConfig;
import com.install4j.config.distribution.DirectoryEntry2;
import com.install4j.config.jre.JreBundleSource;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.ContentFilesType;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.UnixArchiveMedia;
import com.install4j.config.media.WindowsArchiveMedia;
import com.install4j.config.media.WindowsInstallerMedia;

import nativetemplates.DebugTemplates;
import nativetemplates.RuntimeJar;
import nativetemplates.WindowsTemplates;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Writes a small project and builds it from the command line, starting where the program goes
 * after the licence check. The launcher and debug templates and the runtime jar come from the
 * stand-ins in stubs/nativetemplates.
 */
class MediaBuild {

    /**
     * A distribution tree of two files and one launcher "hello" in the project "demo", with a
     * Windows archive (id 2) and a Unix archive (id 3), or with a Windows installer whose data
     * files are external and LZMA compressed.
     */
    static String project(Path dir, boolean installer) throws Exception {
        // Only the existence of readme.txt and lib/app.jar matters; their text is a few bytes.
        Files.createDirectories(dir.resolve("dist/lib"));
        Files.writeString(dir.resolve("dist/readme.txt"), "hello");
        Files.writeString(dir.resolve("dist/lib/app.jar"), "jar");
        Install4JApplication application = Install4JApplication.getInstance();
        // The Windows templates go both into the application's resource directory and into
        // dir/tmp, which build later makes the program's temp directory.
        WindowsTemplates.main(new String[] {application.getResourceDir().getPath(), "i4jwin.dll"});
        RuntimeJar.main(new String[] {application.getLibDirectory().getPath()});
        DebugTemplates.main(new String[] {dir.resolve("tmp").toString()});
        WindowsTemplates.main(new String[] {dir.resolve("tmp").toString(), "i4jwin.dll"});
        ProjectConfig project = ProjectConfig.createRootElement();
        project.getTemplates().setShortName("demo");
        // The version is left as a compiler variable, resolved during the build rather than stored
        // as text.
        project.getTemplates().setVersion("${compiler:release}");
        project.getTemplates().setLzmaCompression(true);
        project.getTemplates().setPack200Compression(true);
        // Octal permission string used for files that have no mode of their own.
        project.getFileSettings().setDefaultFileMode("640");
        // One directory entry pointing at dist brings in both files and the lib subdirectory.
        DirectoryEntry2 entry = new DirectoryEntry2(project);
        entry.setFile(dir.resolve("dist").toString());
        project.getFileSettings().addEntry(entry);
        Launcher2 launcher = new Launcher2(project);
        launcher.getExecutableSettings().getExecutableConfig().setName("hello");
        project.getLaunchers().addItem(launcher);
        // The installer flag picks either one Windows installer or the two archives in the order
        // Windows, Unix; that order is what mediaId's indices rely on.
        for (InstallerConfigBase media : installer ? List.of(new WindowsInstallerMedia(project)) : List.of(new WindowsArchiveMedia(project), new UnixArchiveMedia(project))) {
            if (media instanceof WindowsInstallerMedia windowsInstaller) {
                windowsInstaller.setContentFilesType(ContentFilesType.EXTERNAL);
            }
            // Each media file is named after its element name, so names stay distinct across the
            // two archive types.
            media.setName(media.getElementName());
            // No JRE is bundled with any media file.
            media.getCachedDescriptor().setSource(JreBundleSource.NONE);
            project.getInstallers().addItem(media);
        }
        Path file = dir.resolve("p.install4j");
        project.createFile(file.toFile());
        return file.toString();
    }

    /**
     * The id of the project's media file at the index (0: Windows, 1: Unix in an archive project).
     */
    static String mediaId(String project, int index) throws Exception {
        // Index into the installers in the order they were saved; an index beyond the list throws
        // IndexOutOfBoundsException.
        return ProjectConfig.loadFromPath(project).getInstallers().getItems().get(index).getId();
    }

    /**
     * Builds the project named by the last argument with the media directory "media" (dry runs
     * can't have one) and returns what the build printed. The program's temp directory is "tmp".
     */
    static String build(Path dir, String... args) throws Exception {
        // A leading "-t" marks a dry run, and those arguments pass unchanged. Otherwise "-d" and
        // the media directory are put in front, e.g. {"p.install4j"} becomes {"-d", dir/media,
        // "p.install4j"}. At least one argument is needed, since args[0] is read.
        String[] allArgs = args[0].equals("-t") ? args : new String[args.length + 2];
        // The reference comparison tells which branch was taken, so copying happens only into the
        // new array.
        if (allArgs != args) {
            allArgs[0] = "-d";
            allArgs[1] = dir.resolve("media").toString();
            System.arraycopy(args, 0, allArgs, 2, args.length);
        }
        Install4JApplication application = Install4JApplication.getInstance();
        CommandLineApp.CommandLineOptions options = (CommandLineApp.CommandLineOptions) new CommandLineApp().getOptions();
        options.parse(allArgs);
        application.applyCommandLine(options);
        // The old temp directory and stdout are saved so the finally block restores them even if
        // the build throws.
        String tempDirectory = System.getProperty("java.io.tmpdir");
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setProperty("java.io.tmpdir", dir.resolve("tmp").toString());
        // Auto-flush sends every println into the buffer before it is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            // The project path is the last of the caller's arguments; the prepended ones never
            // shift it.
            application.onConfigLoaded(application.loadConfig(args[args.length - 1]));
        } finally {
            System.setOut(out);
            System.setProperty("java.io.tmpdir", tempDirectory);
        }
        // Decoded with the platform default charset, the same one the PrintStream encoded with.
        return buffer.toString();
    }
}
