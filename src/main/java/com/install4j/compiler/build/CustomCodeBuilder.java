/*
 * Builds the custom-code part of an installer's file tree. Class files and directories from the
 * project's custom code entries are copied into a "custom" folder under the output directory, and
 * archives go under a "user" directory. Look-and-feel files, the default messages file and an
 * optional launchers.xml are also added. addToInstaller fixes the order: the tree is filled first,
 * then the params writer runs over the tree and over each collected jar's message files, and only
 * then is the custom folder zipped into user.jar. extractZip is a separate static helper that
 * unpacks a zip into a directory.
 */
package com.install4j.compiler.build;

import com.welneria.internal.io.FileUtil;
import com.welneria.internal.util.XMLEnum;
import com.welneria.internal.util.XmlFormats;
import com.welneria.internal.util.XmlUtil;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.zip.ZipArchive;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.params.ParamsFileBuilder;
import com.install4j.compiler.unix.CompilerExtras;
import com.install4j.config.ConfigItem;
import com.install4j.config.ProjectConfig;
import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.application.CustomCode;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.MacosPlatformMedia;
import com.install4j.config.media.Require64BitVmAware;
import com.install4j.config.media.ArchitectureAware;
import com.install4j.config.macos.MacosArchitecture;
import com.install4j.config.macos.MacosCommonConfig;
import com.install4j.launcher.Logger;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.dsl.annotations.LanguageRegistry;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.b.b.classpath.PathEntry;
import com.install4j.launcher2.BuildException;
import com.install4j.launcher2.LauncherFiles;
import com.install4j.runtime.installer.config.Bitness;
import com.install4j.runtime.installer.config.laf.LookAndFeelType;
import com.install4j.runtime.launcher.integration.LaunchMode;
import com.install4j.runtime.launcher.integration.LaunchSchedule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;

public class CustomCodeBuilder {

    /**
     * When true, archives already present in the installed tree get no second copy under "user".
     * If there are also no native applications, the custom entries and user.jar are skipped
     * entirely.
     */
    private boolean skipInstalled;
        /**
         * Each resolved .jar archive handled by addArchiveEntry, in processing order and with no
         * duplicate check; addToInstaller reads their message files after the tree has been
         * written.
         */
        private List<File> jarFiles = new ArrayList<File>();
    /**
     * When true, jar archives go into the tree as ".pack" entries, using either the packed file or
     * the installed file.
     */
    private boolean packJars;
    private MediaBuilder compiler;
    private MediaSetCompiler context;
    private ProjectConfig projectConfig;
    private ParamsFileBuilder archiveWriter;
    private Bitness bitness;
    /**
     * Staging folder whose contents become user.jar; it is created in the constructor so the copy
     * steps and zipCustomJar can assume it exists.
     */
    private File customDir;

    public CustomCodeBuilder(boolean skipInstalled, boolean packJars, Bitness bitness, MediaSetCompiler context, ParamsFileBuilder archiveWriter) {
        this.skipInstalled = skipInstalled;
        this.packJars = packJars;
        this.bitness = bitness;
        this.context = context;
        this.compiler = context.getContext();
        this.projectConfig = compiler.getProjectConfig();
        this.archiveWriter = archiveWriter;
        this.customDir = new File(context.getOutputDirectory(), "custom");
        customDir.mkdirs();
    }

    protected final File getCustomDir() {
        return customDir;
    }

    public void addToInstaller(FileTreeNode root, Map<File, FileTreeNode> installedArchiveMap, List<Launcher2> launchers, List<ApplicationConfig> nativeApplications, StartupEntry startup) throws IOException, InterruptedException, BuildException {

        // For example, skipInstalled=true with an empty native application list gives false, while
        // skipInstalled=false always gives true.
        boolean addCustom = !skipInstalled || !nativeApplications.isEmpty();

        if (addCustom) {
            addLookAndFeelFiles(root);
            addCustomEntries(root, installedArchiveMap);
        }

        // Messages and launcher integration data are added whether or not custom code is built.
        addMessages(root);

        writeLaunchers(root, launchers, nativeApplications, startup);

        try {
            // Runs after every entry has been added, because the writer walks the finished tree; a
            // JDOMException from it or from the message processing below is wrapped as a
            // BuildException.
            archiveWriter.write(root, getCustomDir(), skipInstalled, bitness);

            // Only archives ending in ".jar" are in this list; each JarFile is closed by
            // try-with-resources even if processing fails.
            for (File jar : jarFiles) {
                try (JarFile jarFile = new JarFile(jar)) {
                    archiveWriter.processMessageFiles(jarFile, context.getLogger(), jar);
                }
            }
        } catch (JDOMException jde) {
            throw new BuildException(jde);
        }

        if (addCustom) {
            // Zipping is the last step, so user.jar joins the root only after archiveWriter has
            // already written the tree.
            zipCustomJar(root);
        }
    }

    /**
     * Only launchers that do not overwrite existing ones are candidates. The XML is needed when
     * there is a startup entry, a GUI launcher that checks for updates, or a native application
     * with automatic launcher integration.
     */
    private void writeLaunchers(FileTreeNode root, List<Launcher2> launchers, List<ApplicationConfig> nativeApplications, StartupEntry startup) throws IOException {
        List<Launcher2> customLaunchers = new ArrayList<Launcher2>();
        List<ApplicationConfig> allLaunchersMacOsBundles = new ArrayList<ApplicationConfig>();

        boolean writeLaunchersXML = startup != null;

        for (Launcher2 launcher : launchers) {
            if (!launcher.isOverwriteExisting()) {
                customLaunchers.add(launcher);
                if (shouldCheckUpdater(launcher)) {
                    writeLaunchersXML = true;
                }
            }
        }

        for (ApplicationConfig application : nativeApplications) {
            if (application.isAutomaticLauncherIntegration()) {
                allLaunchersMacOsBundles.add(application);
                writeLaunchersXML = true;
            }
        }

        if (writeLaunchersXML) {
            Element launcherIntegrations = new Element("launcherIntegrations");
            addLauncherEntries(launcherIntegrations, customLaunchers, allLaunchersMacOsBundles, startup);
            // The XML goes to a temp file in the output directory, and the root entry named
            // "launchers.xml" points to that file.
            File launchersXML = File.createTempFile("launchers", ".xml", context.getOutputDirectory());
            try (FileOutputStream fos = new FileOutputStream(launchersXML)) {
                XMLOutputter xmlOutputter = new XMLOutputter(XmlFormats.createFormat());
                xmlOutputter.output(new Document(launcherIntegrations), fos);
            }
            root.addEntry("launchers.xml", launchersXML);
        }
    }

    /**
     * On macOS media the startup entry goes only to the launcher with the media's launcher id.
     * Without such an id it goes to every GUI launcher; for example, two GUI launchers and one
     * console launcher means both GUI launchers get it. The && binds tighter than ||, so the GUI
     * test applies only when the default id is null.
     */
    private void addLauncherEntries(Element container, List<Launcher2> customLaunchers, List<ApplicationConfig> allLaunchersMacOsBundles, StartupEntry startup) throws IOException {
        String defaultLauncherId;
        if (context.getProject() instanceof MacosPlatformMedia) {
            defaultLauncherId = ((MacosPlatformMedia) context.getProject()).getLauncherId();
        } else {
            defaultLauncherId = null;
        }
        
        for (Launcher2 custom : customLaunchers) {
            StartupEntry startupLauncher = null;
            if (startup != null) {
                if (getLauncherId(custom).equals(defaultLauncherId) || defaultLauncherId == null && isGuiLauncher(custom)) {
                    startupLauncher = startup;
                }
            }
            String customId = custom.getId();
            List<ApplicationConfig> bundlesForLauncher = new ArrayList<ApplicationConfig>();
            for (ApplicationConfig macOSBundle : allLaunchersMacOsBundles) {
                // An application matches if it targets all launchers, or if it comes from the same
                // project config (compared by reference) and lists this launcher's unprefixed id.
                if (macOSBundle.isAllLaunchers() || macOSBundle.getConfig() == custom.getConfig() && macOSBundle.getLauncherIds().contains(customId)) {
                    bundlesForLauncher.add(macOSBundle);
                }
            }
            // A launcher with no bundles, no update check and no startup entry is left out of the
            // XML entirely.
            if (!bundlesForLauncher.isEmpty() || shouldCheckUpdater(custom) || startupLauncher != null) {
                addLauncher(container, custom, bundlesForLauncher, startupLauncher);
            }
        }
    }

    /**
     * An update check only counts for launchers whose executable runs in GUI mode.
     */
    private static boolean shouldCheckUpdater(Launcher2 launcher) {
        return launcher.isCheckUpdater() && isGuiLauncher(launcher);
    }

    private static boolean isGuiLauncher(Launcher2 launcher) {
        return launcher.getExecutableSettings().getExecutable().getMode() == ExecutableMode.GUI;
    }

    private void addLauncher(Element launchers, Launcher2 launcher, List<ApplicationConfig> applications, StartupEntry startup) throws IOException {
        Element xmlLauncher = new Element("launcher");
        XmlUtil.setAttribute(xmlLauncher, "id", getLauncherId(launcher));
        boolean checkUpdater = shouldCheckUpdater(launcher);
        XmlUtil.setAttribute(xmlLauncher, "checkUpdater", checkUpdater);
        if (checkUpdater) {
            // The update mode and title are written only when checkUpdater is true, so readers
            // must treat them as optional.
            XmlUtil.setAttribute(xmlLauncher, "updateExecutionMode", (XMLEnum) launcher.getUpdateExecutionMode());
            XmlUtil.setAttribute(xmlLauncher, "unattendedUpdateTitle", launcher.getUnattendedUpdateTitle(true));
        }

        if (startup != null) {
            // The startup application is written first, with LaunchSchedule.ALWAYS.
            addApplication(xmlLauncher, startup.application, LaunchMode.STARTUP, startup.launchInNewProcess, LaunchSchedule.ALWAYS);
        }

        for (ApplicationConfig application : applications) {
            // An application whose id equals the startup application's and whose schedule is
            // ALWAYS would repeat the startup element, so it is skipped; the same application with
            // any other schedule is still listed.
            if (startup != null && getLauncherId(startup.application).equals(getLauncherId(application)) && application.getLaunchSchedule() == LaunchSchedule.ALWAYS) {
                continue;
            }
            addApplication(xmlLauncher, application, application.getLaunchMode(), application.isLaunchInNewProcess(), application.getLaunchSchedule());
        }
        launchers.addContent(xmlLauncher);
    }

    private void addApplication(Element xmlLauncher, ApplicationConfig application, LaunchMode mode, boolean launchInNewProcess, LaunchSchedule launchSchedule) {
        Element xmlApplication = new Element("application");
        XmlUtil.setAttribute(xmlApplication, "id", getLauncherId(application));
        XmlUtil.setAttribute(xmlApplication, "launchMode", (XMLEnum) mode);
        XmlUtil.setAttribute(xmlApplication, "launchInNewProcess", launchInNewProcess);
        XmlUtil.setAttribute(xmlApplication, "launchSchedule", (XMLEnum) launchSchedule);
        xmlLauncher.addContent(xmlApplication);
    }

    /**
     * Delegates to buildLauncherId, so ids of items from other projects carry that project's
     * short-name prefix.
     */
    private String getLauncherId(ConfigItem configItem) {
        return buildLauncherId(projectConfig, configItem);
    }

    /**
     * Applications are prefixed like other items of another project.
     */
    private String getLauncherId(ApplicationConfig application) {
        // The config is cast to ProjectConfig. For example, application "app1" from another
        // project with short name "lib" yields "lib:app1", and from this project it yields "app1".
        ProjectConfig itemContext = (ProjectConfig) application.getConfig();
        return itemContext == projectConfig ? application.getId() : itemContext.getTemplates().getShortName(true) + ":" + application.getId();
    }

    /**
     * Project configs are compared by reference; an item from any other config gets
     * "shortName:id", matching the application ids written by the private overload.
     */
    public static String buildLauncherId(ProjectConfig context, ConfigItem configItem) {
        String id = configItem.getId();
        ProjectConfig itemContext = (ProjectConfig) configItem.getConfig();
        if (itemContext == context) {
            return id;
        } else {
            return itemContext.getTemplates().getShortName(true) + ":" + id;
        }
    }

    private void addMessages(FileTreeNode root) throws IOException {
        LanguageRegistry registry = LanguageRegistry.getInstance();
        // Only the default language's message file is added, under the fixed name
        // "MessagesDefault".
        root.addEntry("MessagesDefault", registry.getFile(registry.getDefaultLanguage().getId()));
    }

    private void addLookAndFeelFiles(FileTreeNode root) {
        InstallerConfigBase ic = context.getProject();
        // Extra files are added only for the cross-platform look and feel. Architecture-aware
        // media get the one Windows library for their architecture, macOS media get libraries for
        // their architecture, and the remaining branch adds both Linux libraries plus both macOS
        // libraries when the compiler extra is supported.
        if (ic.getEffectiveLauncherSettings().getLookAndFeelType() == LookAndFeelType.CROSS_PLATFORM) {
            addFile(MediaBuilder.getTempFile("flatlaf.jar"), root);
            if (ic instanceof ArchitectureAware) {
                switch (((ArchitectureAware) ic).getArchitecture()) {
                    case X86_32 -> addFile(MediaBuilder.getTempFile("flatlaf-windows-x86.dll"), root);
                    case X86_64 -> addFile(MediaBuilder.getTempFile("flatlaf-windows-x86_64.dll"), root);
                    case ARM64 -> addFile(MediaBuilder.getTempFile("flatlaf-windows-arm64.dll"), root);
                }
            } else if (ic instanceof MacosCommonConfig) {
                MacosArchitecture architecture = ((MacosCommonConfig) ic).getArchitecture();
                addMacosFlatLaf(architecture, root);
            } else if (ic instanceof Require64BitVmAware) {
                boolean isUniversal = CompilerExtras.isExtraSupported(compiler);
                if (isUniversal) {
                    addMacosFlatLaf(MacosArchitecture.UNIVERSAL, root);
                }
                addFile(MediaBuilder.getTempFile("flatlaf-linux-x86_64.so"), root);
                addFile(MediaBuilder.getTempFile("flatlaf-linux-arm64.so"), root);
            }
        }
    }

    /**
     * The entry is named after the file's simple name, so files with the same name map to the same
     * entry name in root.
     */
    private void addFile(File file, FileTreeNode root) {
        root.addEntry(file.getName(), file);
    }

    /**
     * UNIVERSAL matches both checks and adds both dylibs; AARCH64 adds only arm64 and AMD64 only
     * x86_64.
     */
    private void addMacosFlatLaf(MacosArchitecture architecture, FileTreeNode root) {
        if (architecture == MacosArchitecture.AARCH64 || architecture == MacosArchitecture.UNIVERSAL) {
            addFile(MediaBuilder.getTempFile("flatlaf-macos-arm64.dylib"), root);
        }
        if (architecture == MacosArchitecture.AMD64 || architecture == MacosArchitecture.UNIVERSAL) {
            addFile(MediaBuilder.getTempFile("flatlaf-macos-x86_64.dylib"), root);
        }
    }

    private void addCustomEntries(FileTreeNode root, Map<File, FileTreeNode> installedArchivesMap) throws IOException, InterruptedException, BuildException {

        // The handlers are copied before reversal so the project's list is left untouched. They
        // are processed last to first, which can matter when copies into the shared customDir
        // collide by name.
        List<PathEntry> entries = new ArrayList<PathEntry>(projectConfig.getMedia().getCustomCode().getHandlers());
        Collections.reverse(entries);

        // With no handlers, nothing is logged and customDir stays empty.
        if (entries.isEmpty()) {
            return;
        }

        Logger log = context.getLogger();
        log.info("Preparing custom code & resources JAR file:");
        // The status set here is paired with log.end() in the finally block, so the log nesting
        // closes even if an entry fails.
        log.setStatus("  ");
        try {
            for (PathEntry entry : entries) {
                if (entry instanceof CustomCode.FileEntry) {
                    addFileEntry(entry);
                } else if (entry instanceof CustomCode.DirectoryEntry) {
                    addDirectoryEntry((CustomCode.DirectoryEntry) entry);
                } else if (entry instanceof CustomCode.ScanDirectoryEntry) {
                    scanDirectoryEntry(root, (CustomCode.ScanDirectoryEntry) entry, installedArchivesMap);
                } else if (entry instanceof CustomCode.ArchiveEntry || entry instanceof CustomCode.ResourceEntry) {
                    addEntry(root, entry, installedArchivesMap);
                }
            }
        } finally {
            log.end();
        }

    }

    protected final void zipCustomJar(FileTreeNode root) throws IOException, InterruptedException {
        Logger log = context.getLogger();
        log.info("Zipping custom code & resources JAR file");

        // user.jar is written with DEFLATED entries at the project's compression level. Its
        // contents are customDir's files with names relative to customDir and '/' separators.
        File jarFile = new File(context.getOutputDirectory(), "user.jar");
        ZipArchive zipArchive = new ZipArchive(jarFile, ZipEntry.DEFLATED, compiler.getProjectConfig().getTemplates().getCompression(), compiler, log, null);
        // Build file times are applied to the archive before any file is added.
        compiler.setBuildFileTimes(zipArchive);
        ArchiveBuilder.addDirectory(zipArchive, customDir, "", true, compiler, '/');
        zipArchive.finish();
        root.addEntry("user.jar", jarFile);
    }

    private void addFileEntry(PathEntry entry) throws IOException {
        Logger log = context.getLogger();
        log.verbose("file entry " + entry);
        log.setStatus("  ");
        try {
            // The entry's wildcard is resolved against the file store and made canonical, and the
            // class file is then copied into customDir.
            CustomCode.copyClassFile(resolveFile(entry.resolveWildcard(context.getFileStore()), entry.getConfig()), customDir, log);
        } finally {
            log.end();
        }
    }

    private void addDirectoryEntry(CustomCode.DirectoryEntry entry) throws IOException {
        Logger log = context.getLogger();
        log.verbose("directory entry " + entry.resolveAgainst("."));
        // The directory's contents are copied into customDir, so they land at the jar root.
        FileUtil.copyDirectory(resolveFile(entry.resolveAgainst("."), entry.getConfig()), customDir, true);
    }

    private void scanDirectoryEntry(FileTreeNode root, CustomCode.ScanDirectoryEntry entry,
                                    Map<File, FileTreeNode> installedArchiveMap) throws IOException, InterruptedException, BuildException {
        Logger log = context.getLogger();
        log.verbose("scan directory entry " + entry.resolveAgainst("."));

        // A null listing means there is nothing to scan, so the entry is skipped silently.
        String[] jars = entry.listArchiveNames();
        if (jars == null) {
            return;
        }

        for (String jar : jars) {
            // Each archive name is resolved relative to the scanned directory after its wildcard
            // is resolved.
            File fileEntry = new File(entry.resolveWildcard(context.getFileStore()), jar);
            addArchiveEntry(root, fileEntry.getPath(), installedArchiveMap, entry.getConfig());
        }

    }

    private void addEntry(FileTreeNode root, PathEntry entry,
                          Map<File, FileTreeNode> installedArchiveMap) throws IOException, InterruptedException, BuildException {
        addArchiveEntry(root, entry.resolveAgainst("."), installedArchiveMap, entry.getConfig());
    }

    private void addArchiveEntry(FileTreeNode root, String file, Map<File, FileTreeNode> installedArchiveMap, ProjectFile projectFile) throws IOException, InterruptedException, BuildException {
        Logger log = context.getLogger();

        String archiveName = new File(file).getName();
        // Runtime jars are matched by name: for example, "i4jruntime.jar" is skipped with a
        // warning, but "i4jruntime.zip" is not, since the ".jar" suffix is required.
        if (archiveName.endsWith(".jar") && (archiveName.startsWith("i4jruntime") || archiveName.startsWith("exe4jlib") || archiveName.startsWith("install4j-runtime-"))) {
            log.warning("Archive entry " + file + " will be ignored. These classes are always available to custom code.", "runtimeInCustomCode");
            return;
        }

        log.verbose("archive entry " + file);
        log.setStatus("  ");
        try {
            File archiveFile = resolveFile(file, projectFile);
            boolean jar = archiveFile.getName().endsWith(".jar");
            if (jar) {
                jarFiles.add(archiveFile);
            }

            File inputArchiveFile = archiveFile;
            String fileName = archiveFile.getName();
            // The map is looked up by the canonical file from resolveFile.
            FileTreeNode installedArchive = installedArchiveMap.get(archiveFile);

            if (installedArchive != null) {
                log.verbose("using installed archive");
                // With skipInstalled, the archive gets no copy under "user"; the installed tree
                // alone provides it.
                if (skipInstalled) {
                    inputArchiveFile = null;
                } else {
                    if (installedArchive.isAttached()) {
                        if (packJars && jar) {
                            inputArchiveFile = installedArchive.getFile();
                            fileName += ".pack";
                        }

                        // the installed archive is replaced by a link file
                        File linkFile = PathUtil.createTimestampedFile(1, null, installedArchive.getFile().lastModified(), context.getOutputDirectory());
                        // The link node is named after the installed one plus ".i4jlnk", inherits
                        // its tree info and takes its place, so the attached file appears only
                        // under "user".
                        FileTreeNode copy = installedArchive.getParent2().addEntry(installedArchive.getName2() + ".i4jlnk", linkFile);
                        copy.setTree(installedArchive.getTree());
                        installedArchive.removeFromParent();
                    }
                }

                // The installed path of .jar and .zip archives is recorded with the params writer
                // in every installed case, including when skipInstalled is set.
                if (jar || archiveFile.getName().endsWith(".zip")) {
                    archiveWriter.addEntry(installedArchive.getPath());
                }

            } else if (packJars && jar) {
                // If packFile returns null, the original file and name are kept.
                File packedJar = compiler.getMediaSplitter().packFile(archiveFile, context.getLogger());
                if (packedJar != null) {
                    inputArchiveFile = packedJar;
                    fileName += ".pack";
                }
            }

            // A null input means the archive is not duplicated under "user".
            if (inputArchiveFile != null) {
                root.getOrCreateDirectory("user").addEntry(fileName, inputArchiveFile);
            }

        } finally {
            log.end();
        }
    }

    protected File resolveFile(String file, ProjectFile projectFile) throws IOException {
        // Paths are canonicalised so lookups in installedArchiveMap and the jarFiles list see one
        // form of each file.
        return LauncherFiles.resolveFile(file, projectFile).getCanonicalFile();
    }

    /**
     * Unpacks every entry except the manifest into the destination. Entries that escape the
     * destination or whose path crosses an existing file are skipped, and an existing directory is
     * never replaced by a file.
     */
    public static void extractZip(File zip, File destination, Logger log) throws IOException {
        java.util.zip.ZipFile zipfile = new java.util.zip.ZipFile(zip);
        Enumeration entries = zipfile.entries();
        File canonicalDestination = destination.getCanonicalFile();
        nextEntry:
        while (entries.hasMoreElements()) {
            ZipEntry e = (ZipEntry) entries.nextElement();
            // Backslashes are normalised first, so "META-INF\MANIFEST.MF" is ignored as well.
            if (e.getName().replace('\\', '/').equals("META-INF/MANIFEST.MF")) {
                log.verbose("ignoring " + e.getName());
                continue;
            }

            // entries that resolve outside the destination are skipped
            File extracted = new File(canonicalDestination, e.getName()).getCanonicalFile();
            // The separator suffix makes the prefix test exact: with destination /out, a path
            // /out2/x fails because it does not start with "/out/", and an entry resolving to /out
            // itself is skipped too.
            if (!extracted.getPath().startsWith(canonicalDestination.getPath() + File.separator)) {
                continue;
            }

            if (e.isDirectory()) {
                log.verbose("creating directory " + extracted.getPath());
                extracted.mkdirs();
            } else {
                File parent = extracted.getParentFile();
                if (!parent.exists()) {
                    log.verbose("creating parent directory " + parent.getPath());
                    parent.mkdirs();
                }

                File grandParent = parent;
                // The loop ends at the destination because the earlier check puts extracted
                // beneath it. For example, entry "a/b.txt" when "a" is already a file: mkdirs
                // cannot create the parent, this check finds "a" is not a directory, and the entry
                // is dropped.
                while (!grandParent.equals(canonicalDestination)) {
                    if (!grandParent.exists() || !grandParent.isDirectory()) {
                        log.verbose("Excluding " + e.getName() + " since the parent directory collided with a file");
                        continue nextEntry;
                    }
                    grandParent = grandParent.getParentFile();
                }

                log.verbose("extracting " + extracted.getPath());
                InputStream inputStream = zipfile.getInputStream(e);
                // If a directory already sits at the file's path, the entry's data is not written.
                if (extracted.exists() && extracted.isDirectory()) {
                    log.verbose("Conflict between " + e.getName() + " as a file and as a directory from different sources");
                } else {
                    FileUtil.copyStreamToFile(inputStream, extracted);
                }
                inputStream.close();
            }
        }
        zipfile.close();
    }

    /**
     * Pairs the application to run at startup with whether it runs in a new process; the outer
     * class reads both fields directly.
     */
    public static class StartupEntry {
        @NotNull
        private final ApplicationConfig application;
        private final boolean launchInNewProcess;

        public StartupEntry(@NotNull ApplicationConfig application, boolean launchInNewProcess) {
            this.application = application;
            this.launchInNewProcess = launchInNewProcess;
        }
    }
}
