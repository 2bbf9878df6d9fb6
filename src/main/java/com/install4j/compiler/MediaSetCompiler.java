/*
 * Compiles one media set of a project into output files. It validates the media settings, builds
 * launcher configurations for the project's launchers and for the included custom installer
 * applications, writes one content archive per set of component ids, shrinks the runtime JAR and
 * resolves the JRE bundle to ship. Subclasses supply the platform-specific steps, such as
 * compileLauncher, buildInstaller, the root folder and the fallback name. This base class keeps
 * the shared state: the file tree in fileStore, the component mapping in fileCollector, the lists
 * of compiled and deferred launchers and processed installers, and the content files gathered in
 * mediaEntries. validate must run before the naming methods because it fills mediaFileName and
 * language, and resolveJreBundle must run before getJreBundle.
 */
package com.install4j.compiler;

import com.welneria.internal.classpath.ClassPath;
import com.welneria.internal.classpath.JarClassSource;
import com.welneria.internal.io.FileUtil;
import com.welneria.internal.io.FileChecksums.PackedFileInfo;
import com.welneria.internal.util.JavaVersionUtil;
import com.welneria.internal.util.ProgressRange;
import com.welneria.internal.util.VersionUtil;
import com.install4j.ArchiveInputFilter;
import com.install4j.Install4JApplication;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveOptions;
import com.install4j.archive.zip.ZipArchive;
import com.install4j.compiler.build.ApplicationIdHelper;
import com.install4j.compiler.build.BundleFileCollector;
import com.install4j.compiler.build.ExecutableHelper;
import com.install4j.compiler.build.FileComponentMapper;
import com.install4j.compiler.build.FileMapper;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.compiler.build.IconFileResolver;
import com.install4j.compiler.build.LauncherGenerator;
import com.install4j.compiler.build.LzmaCompressor;
import com.install4j.compiler.build.PathUtil;
import com.install4j.compiler.build.shrink.RuntimeShrinker;
import com.install4j.compiler.params.ParamsFileBuilder;
import com.install4j.config.Install4JApplicationConfig;
import com.install4j.config.ProjectConfig;
import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.CustomCode;
import com.install4j.config.component.Component2;
import com.install4j.config.distribution.FileEntry;
import com.install4j.config.distribution.OverwriteMode;
import com.install4j.config.distribution.Root;
import com.install4j.config.distribution.UninstallMode;
import com.install4j.config.jre.JreBundle;
import com.install4j.config.jre.JreBundleCache;
import com.install4j.config.jre.BundleEntry;
import com.install4j.config.jre.JreBundleSource;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.launcher.VmOptionsFileMode;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.settings.MergedProject;
import com.install4j.launcher.ConsoleFormatter;
import com.install4j.launcher.Logger;
import com.install4j.dsl.annotations.ClassPathMode;
import com.install4j.dsl.annotations.DpiAwareness;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.dsl.annotations.ExecutionLevel;
import com.install4j.dsl.annotations.JavaLauncherConfig;
import com.install4j.dsl.annotations.LanguageRegistry;
import com.install4j.dsl.annotations.LauncherConfigBase;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.SplashScreenConfig;
import com.install4j.b.b.classpath.JreSearchSequence;
import com.install4j.b.b.classpath.JvmOption;
import com.install4j.b.b.classpath.Language;
import com.install4j.b.b.classpath.PathEntry;
import com.install4j.b.b.classpath.VmOptions;
import com.install4j.launcher2.BuildException;
import com.install4j.launcher2.LauncherFiles;
import com.install4j.jdk.JdkTools;
import com.install4j.runtime.beans.applications.Application;
import com.install4j.runtime.beans.applications.ApplicationWithPath;
import com.install4j.runtime.beans.applications.CustomApplication;
import com.install4j.runtime.beans.applications.VistaExecutionLevel;
import com.install4j.runtime.installer.config.Bitness;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MediaSetCompiler {
    /**
     * Holds the compiler of the current thread; activate sets it and getCurrent reads it, so code
     * reached during a build can look the compiler up without being handed a reference.
     */
    private static ThreadLocal<MediaSetCompiler> currentCompiler = new ThreadLocal<MediaSetCompiler>();
    /**
     * Property key that createLauncherConfig reads through getEnumProperty to choose the DPI
     * awareness of generated application executables; JAVA9_PLUS applies when the property is
     * absent.
     */
    public static final String DPI_AWARE = "dpiAware";
    public static final String CUSTOM_APPLICATION_SINGLE_INSTANCE = "customApplicationSingleInstance";
    public static final String INSTALLER_SINGLE_INSTANCE = "installerSingleInstance";
    /**
     * Extension variable key whose value is a comma-separated list of path prefixes that
     * createJreFilter drops from the JRE bundle.
     */
    public static final String JRE_REMOVE_PATHS = "jreRemovePaths";
    /**
     * Boolean property key; when true, createJreFilter drops the listed JavaFX webkit libraries
     * from the JRE bundle.
     */
    public static final String JRE_REMOVE_JAVAFX = "jreRemoveJavaFX";
    /**
     * Boolean property key; when true, createJreFilter drops the listed JDK tool executables from
     * the JRE bundle.
     */
    public static final String JRE_REMOVE_BINARIES = "jreRemoveBinaries";
    /**
     * Directory name that getJreSearchPaths returns by default, so each compiled launcher looks
     * for a JRE there first.
     */
    public static final String JRE_KEY = "jre";
    protected static final String JRE_PREFIX = JRE_KEY + '/';
    public static final String JRE_HINT_MESSAGE = "Use \"Project\" -> \"Create a JRE bundle\" or bin/createbundle";

    /**
     * Default icon images for custom application executables that use no custom icon;
     * createLauncherConfig resolves each name against the launcher icon directory.
     */
    private static final String[] CUSTOM_ICON_PNGS = {"custom_16.png", "custom_32.png", "custom_48.png", "custom_128.png", "custom_256.png"};
    /**
     * Default icns file for custom application executables; createLauncherConfig looks it up in
     * the "macos" subfolder of the launcher icon directory.
     */
    private static final String CUSTOM_ICNS = "custom.icns";
    /**
     * Default alternative icon file that createLauncherConfig sets as the executable icon when no
     * custom icon is used.
     */
    private static final String CUSTOM_ICO = "custom.ico";
    private InstallerConfigBase project;
    private MediaBuilder context;
    private Logger logger;
    /**
     * Maps each file path to the set of component ids it belongs to. initFileCollector creates it,
     * and compileContentSegment and writeEntries call it without a null check, so it must exist
     * before they run.
     */
    protected FileComponentMapper fileCollector;
    /**
     * Content data files written beside the media file (segments without an external node), each
     * with its component ids and, when requested, its digests.
     */
    protected List<ContentFile> mediaEntries = new ArrayList<ContentFile>();
    /**
     * Optional generator of launcher JARs; while it is null, addCustomLauncherFile adds nothing
     * and appendLauncherProperties adds its -D options to every launcher.
     */
    protected LauncherGenerator customLauncherFiles;
    /**
     * Filled by validate through initMediaFileName; until then it is null, so reserveDataFileName
     * and compileContentSegment need validate to have run first.
     */
    private String mediaFileName = null;
    /**
     * Launchers handed to compileLauncher, in compile order; an entry is added before compilation,
     * so it stays listed even if compilation throws.
     */
    private List<Launcher2> compiledLaunchers = new ArrayList<>();
    /**
     * External launchers that compileLaunchers skipped and kept aside instead of compiling.
     */
    private List<Launcher2> deferredLaunchers = new ArrayList<>();
    /**
     * Installer applications visited by compileLaunchers, including those whose custom application
     * builds no executable; shrinkRuntime checks whether this list is empty.
     */
    private List<ApplicationConfig> processedInstallers = new ArrayList<>();
    private Language language;
    /**
     * Set by reserveDataFileName; null until that runs.
     */
    private String dataFileName;
    /**
     * Created in the constructor. Every Java platform must provide MD5 and SHA-256, so getInstance
     * normally succeeds; both digests feed createPackedFileInfo.
     */
    protected MessageDigest md5Digest;
    protected MessageDigest sha256Digest;

    /**
     * Main class given to every executable built for a custom installer application; shrinkRuntime
     * also adds it to the class set it passes to RuntimeShrinker when an application is included.
     */
    private static final String APPLICATION_CLASS_NAME = "com.install4j.runtime.installer.Application";

    private File outputDirectory;
    private final FileMapper fileMapper;
    /**
     * Root of the in-memory tree of files to ship. Launcher JARs are added to it, FileMapper maps
     * the project's files into it, and writeEntries walks it to fill the content archives.
     */
    private final FileTreeNode fileStore = FileTreeNode.createRoot(this);
    /**
     * Empty until setCompiledFiles supplies a map.
     */
    private Map<FileTreeNode, File> compiledFiles = Collections.emptyMap();
    /**
     * Stays null when the JRE bundle is skipped or none is configured; it is read only through
     * getJreBundle.
     */
    private ArchiveInputFilter jreBundle;
    /**
     * Guards getJreBundle, which throws IllegalStateException until resolveJreBundle has set this
     * flag.
     */
    private boolean jreResolved;

    /**
     * Takes the logger from the build context; setLogger can replace it later, and every logging
     * method here goes through getLogger or this field.
     */
    protected MediaSetCompiler(InstallerConfigBase project, MediaBuilder context) {
        this.project = project;
        this.context = context;
        this.logger = context.getLogger();
        this.fileMapper = new FileMapper(this);
        try {
            sha256Digest = MessageDigest.getInstance("SHA-256");
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            System.out.println(e1.getMessage());
        }
    }

    /**
     * Language and media file name are set up first, because later steps read them. An empty
     * application id fails the build unless the context property allowEmptyApplicationId is true.
     */
    public void validate() throws BuildException, IOException {
        initLanguage();
        initMediaFileName();
        if ("".equals(getContext().getProjectConfig().getTemplates().getApplicationId(true)) &&
                !getContext().getBooleanProperty("allowEmptyApplicationId", false)) {
            throw new BuildException("Installer -> Update Options -> Application ID cannot by empty.");
        }
    }

    /**
     * Picks "<media file name>.dat" and switches to "<fallback name>.dat" when that name is
     * already in usedFileNames; the fallback name is used without another check. Example: media
     * name "setup" with "setup.dat" taken gives getFallbackName() + ".dat". The chosen name is
     * added to the set only when requireUnique is true.
     */
    protected final void reserveDataFileName(Set<String> usedFileNames, boolean requireUnique) {
        dataFileName = getMediaFileName() + ".dat";
        if (usedFileNames.contains(dataFileName)) {
            dataFileName = getFallbackName() + ".dat";
        }
        if (requireUnique) {
            usedFileNames.add(dataFileName);
        }
    }

    public void setOutputDirectory(File outputDirectory) {
        this.outputDirectory = outputDirectory;
    }

    public File getOutputDirectory() {
        return outputDirectory;
    }

    /**
     * Hook for subclasses; this class does nothing here.
     */
    protected void initOutputDirectory(File outputDirectory) throws IOException, BuildException {

    }

    /**
     * Receives the JRE bundle file that the media file includes, before its entries are written.
     */
    protected void addBundleFile(File file) throws IOException, BuildException {
    }

    /**
     * Maps the JRE bundle that the media file includes: hands it to addBundleFile.
     */
    protected void mapPath(File bundleFile) throws IOException, BuildException {
        addBundleFile(bundleFile);
    }

    public FileMapper getFileMapper() {
        return fileMapper;
    }

    /**
     * Produces the platform executable for one launcher. compileLauncherEntry calls it after the
     * splash size, JRE search entries and VM parameters are set on the launcher.
     */
    protected abstract void compileLauncher(Launcher2 launcher, com.welneria.internal.util.ProgressRange progress, List<String> largeFiles, Map<String, String> fileHashMap) throws BuildException, InterruptedException, IOException;

    /**
     * Sorts the ids in ascending order and joins them with dots, so the same set always yields the
     * same name whatever the set's iteration order. Example: {3, 1, 2} gives "1.2.3"; an empty set
     * gives an empty string.
     */
    private static String formatComponentIds(Set<Integer> componentId) {
        List<Integer> ids = new ArrayList<Integer>(componentId);
        Collections.sort(ids);
        StringBuilder rc = new StringBuilder();
        for (Integer id : ids) {
            if (!rc.isEmpty()) {
                rc.append(".");
            }
            rc.append(id);
        }
        return rc.toString();
    }

    public abstract MediaFileCallable buildInstaller(File outputDir, Set<String> usedFileNames, com.welneria.internal.util.ProgressRange progressRange) throws BuildException, InterruptedException, IOException;

    public abstract String getTypeName();

    protected abstract boolean isInstallerBuild();

    /**
     * Writes one data file that holds every file whose component set equals componentId, records
     * the file's metadata under index ind in p, and returns the progress value after this segment.
     * sizeEstimate is this segment's share of totalSize. Example: a component size of 30 out of
     * 120 gives 0.25, so with progressInc 0.5 the method returns 0.75, and the next call starts
     * from there.
     */
    protected float compileContentSegment(com.welneria.internal.util.ProgressRange progress, FileTreeNode external, Set<String> usedFileNames, Properties p, String sectionName, int ind, long totalSize, float progressInc, Set<Integer> componentId) throws IOException, InterruptedException, BuildException {
        float sizeEstimate = (float) fileCollector.getComponentSize(componentId) / (float) totalSize;
        String componentIds = formatComponentIds(componentId);

        File dataFile;
        boolean addMD5 = false;
        // Without an external node the file is named "<section>.<ids>.dat", and digests are
        // collected when common external files are enabled. With an external node it is named
        // "<ids>.dat" and also registered as a child of that node.
        if (external == null) {
            addMD5 = getProjectConfig().getTemplates().isCommonExternalFiles();
            dataFile = new File(getOutputDirectory(), sectionName + "." + componentIds + ".dat");
        } else {
            dataFile = new File(getOutputDirectory(), componentIds + ".dat");
            external.addEntry(dataFile.getName(), dataFile);
        }
        // Reserving the name keeps later data files of the same build from reusing it.
        usedFileNames.add(dataFile.getName());
        int compression = 8;
        com.welneria.internal.util.ProgressRange builderProgressRange;
        // With LZMA the zip is written stored and takes the first 30% of this segment's progress;
        // the LZMA pass below takes the other 70%. Example: progressInc 0.5 and sizeEstimate 0.25
        // give the zip 0.5–0.575 and LZMA 0.575–0.75.
        if (isUncompressedContent()) {
            // stored uncompressed first, LZMA compression follows below
            compression = 0;
            builderProgressRange = new com.welneria.internal.util.ProgressRange(progressInc, progressInc + sizeEstimate * 0.3F, progress);
        } else {
            builderProgressRange = new com.welneria.internal.util.ProgressRange(progressInc, progressInc + sizeEstimate, progress);
        }
        ArchiveBuilder.EntryProcessor contentFilter = createContentFilter();
        ZipArchive zipArchive = new ZipArchive(dataFile, compression, getCompressionLevel(), context, getLogger(), builderProgressRange, addMD5);
        // Entry times come from the build's effective start time and the context's build file
        // times, not from each source file.
        zipArchive.setModificationTime(getContext().getEffectiveStartTime());
        getContext().setBuildFileTimes(zipArchive);
        writeContent(zipArchive, componentId, contentFilter);
        zipArchive.finish();
        // The ind suffix lets a reader find the count, size, components, file name and entry names
        // of each segment; "file.size" is written only after the optional LZMA pass, so it holds
        // the final length.
        p.setProperty("content.count." + ind, String.valueOf(zipArchive.getEntryCount()));
        p.setProperty("content.size." + ind, String.valueOf(zipArchive.getTotalFileSize()));
        p.setProperty("components." + ind, componentIds);
        p.setProperty("file.name." + ind, dataFile.getName());
        p.setProperty("entries.size." + ind, zipArchive.getFileNames());

        // The stored archive is renamed to ".uncomp" and compressed back under the original name.
        // A leftover ".uncomp" file is deleted first so renameTo can succeed, and a failed rename
        // aborts with IOException.
        if (isUncompressedContent()) {
            File uncompressedFile = new File(dataFile.getAbsolutePath() + ".uncomp");
            uncompressedFile.delete();
            if (!dataFile.renameTo(uncompressedFile)) {
                throw new IOException("could not rename to" + uncompressedFile.getAbsolutePath());
            }
            LzmaCompressor.compress(uncompressedFile, dataFile, new com.welneria.internal.util.ProgressRange(progressInc + sizeEstimate * 0.3f, progressInc + sizeEstimate, progress), getLogger(), context, getCompressionLevel());
            uncompressedFile.delete();
        }
        p.setProperty("file.size." + ind, String.valueOf(dataFile.length()));

        // Only segments without an external node are listed in mediaEntries; digests are attached
        // only when addMD5 is set.
        if (external == null) {
            mediaEntries.add(new ContentFile(componentIds, dataFile, addMD5 ? zipArchive.getDigests() : null, getMediaFileName()));
        }
        return progressInc + sizeEstimate;
    }

    /**
     * Hook for subclasses. The default null makes writeEntries skip the permission step for files.
     */
    protected ArchiveBuilder.EntryProcessor createContentFilter() throws BuildException {
        return null;
    }

    public abstract FileTreeNode getRootFolder();

    protected abstract ParamsFileBuilder createMediaBuilder() throws BuildException;

    protected abstract String getFallbackName();

    public List<ContentFile> getMediaEntries() {
        return mediaEntries;
    }

    public final String getMediaFileName() {
        return mediaFileName;
    }

    public InstallerConfigBase getProject() {
        return project;
    }

    public final MediaBuilder getContext() {
        return context;
    }

    public Language getLanguage() {
        return language;
    }

    public List<Launcher2> getCompiledLaunchers() {
        return compiledLaunchers;
    }

    public List<Launcher2> getDeferredLaunchers() {
        return deferredLaunchers;
    }

    public List<ApplicationConfig> getProcessedInstallers() {
        return processedInstallers;
    }

    /**
     * Resolves the path against the settings' location and returns the canonical file, so later
     * comparisons and source paths use one form.
     */
    protected final File resolveCanonicalFile(String relativePath, ConfigSection settings) throws IOException {
        return LauncherFiles.resolveFile(relativePath, settings).getCanonicalFile();
    }

    protected final int getCompressionLevel() {
        return getProjectConfig().getTemplates().getCompression();
    }

    /**
     * True when LZMA compression is selected and the build options do not turn compression off;
     * compileContentSegment then writes a stored zip and compresses it with LZMA afterwards.
     */
    protected final boolean isUncompressedContent() {
        return getProjectConfig().getTemplates().isLzmaCompression() && !getContext().getBuildOptions().isNoCompression();
    }

    /**
     * Splits fullProgressRange into equal slices, one per launcher and per installer. External
     * launchers count in the divisor but take no slice. Example: three launchers, one of them
     * external, and one installer give slices of 0.25: the two compiled launchers take 0–0.25 and
     * 0.25–0.5, and the installer takes 0.5–0.75. Math.max keeps the divisor at one when both
     * lists are empty.
     */
    protected void compileLaunchers(com.welneria.internal.util.ProgressRange fullProgressRange, List<String> largeFiles, Map<String, String> fileHashMap) throws BuildException, InterruptedException, IOException {
        Logger logger = getLogger();
        logger.info("Compiling launchers:");
        logger.setStatus("  ");
        try {
            List<Launcher2> launchers = project.getEffectiveComponents();

            List<ApplicationConfig> installers = findIncludedInstallers();
            // The subclass hook sees the whole launcher list, external ones included, before any
            // launcher is compiled.
            prepareLaunchers(launchers);
            float soFar = 0;
            float singleSize = 1.0F / Math.max(1, installers.size() + launchers.size());
            for (Launcher2 launcher : launchers) {
                context.checkCancelled();
                if (launcher.isExternal()) {
                    deferredLaunchers.add(launcher);
                    continue;
                }
                com.welneria.internal.util.ProgressRange thisProgressRange = new com.welneria.internal.util.ProgressRange(soFar, soFar += singleSize, fullProgressRange);
                // Compiles launcher.copy(false), not the project's launcher object, so the changes
                // compileLauncherEntry makes (splash size, JRE search entries, VM parameters) go
                // to the copy.
                compileLauncherEntry(launcher.copy(false), thisProgressRange, largeFiles, fileHashMap);
            }

            // Hook that runs after the project's launchers and before any installer executable is
            // compiled.
            afterLaunchersCompiled();

            for (ApplicationConfig install : installers) {
                context.checkCancelled();
                com.welneria.internal.util.ProgressRange thisProgressRange = new com.welneria.internal.util.ProgressRange(soFar, soFar += singleSize, fullProgressRange);
                // An installer whose custom application turns off executable creation still
                // advances the progress and is still recorded in processedInstallers.
                if (shouldCreateExecutable(install)) {
                    Launcher2 launcherConfig = createApplicationLauncher(install);
                    compileLauncherEntry(launcherConfig, thisProgressRange, largeFiles, fileHashMap);
                }
                processedInstallers.add(install);
                logger.updateProgress(null, thisProgressRange.getAbsolute(1.0f));
            }
        } finally {
            // Runs even when compilation fails or is cancelled, so the file store is always mapped
            // before the log section is closed.
            getFileMapper().mapFiles(getFileStore(), getProject(), getContext().getProjectConfig());
            logger.end();
        }
    }

    protected void afterLaunchersCompiled() throws BuildException {
    }

    /**
     * Only CustomApplication beans can turn executable creation off; any other bean type always
     * gets an executable.
     */
    private boolean shouldCreateExecutable(ApplicationConfig install) {
        Application bean = (Application) install.getOrInstantiateBean();
        if (bean instanceof CustomApplication) {
            return ((CustomApplication) bean).isCreateExecutable();
        } else {
            return true;
        }
    }

    @Nullable
    protected ApplicationConfig findInstallerById(@Nullable String preBuilderId, @NotNull String applicationTypeDescription) throws BuildException, IOException {
        if (preBuilderId != null && !preBuilderId.isEmpty()) {
            List<ApplicationConfig> installers = findIncludedInstallers();
            return installers.stream().filter(i -> ApplicationIdHelper.getId(getContext().getProjectConfig(), i).equals(preBuilderId)).findFirst().orElseThrow(() ->
                    new BuildException(applicationTypeDescription + " installer application with id " + preBuilderId + " is not included in the media set."));
        } else {
            return null;
        }
    }

    @NotNull
    protected List<ApplicationConfig> findIncludedInstallers() throws IOException {
        List<ApplicationConfig> installers = new ArrayList<>();
        for (ApplicationConfig install : context.getProjectConfig().getMedia().getApplications()) {
            if (install.isCustomApplication() && !project.getExcludedBeans().contains(install.getId())) {
                installers.add(install);
            }
        }
        for (MergedProject mergedProject : getProjectConfig().getTemplates().getMergedProjects().getProjects()) {
            if (mergedProject.isEnabled() && mergedProject.isMergeInstallerApplications()) {
                ProjectConfig compiledProject = getProjectConfig().getCompiledProject(mergedProject);
                for (ApplicationConfig install : compiledProject.getMedia().getApplications()) {
                    if (install.isCustomApplication() && compiledProject.getFileSettings().resolveFileSetId(install.getFilesetId(), getProjectConfig()) != null) {
                        installers.add(install);
                    }
                }
            }
        }
        return installers;
    }

    /**
     * Prepares one launcher and compiles it. The splash image is read only to take its width and
     * height; an unreadable image, including one with no matching reader (ImageIO.read returns
     * null), leads to a warning, not a failure.
     */
    private void compileLauncherEntry(Launcher2 launcher, com.welneria.internal.util.ProgressRange progressRange, List<String> largeFiles, Map<String, String> fileHashMap) throws BuildException, InterruptedException, IOException {
        Logger logger = getLogger();
        logger.updateProgress(null, progressRange.getAbsolute(0));
        logger.info("Compiling launcher '" + ConsoleFormatter.underline(launcher.getName(true)) + "':");
        logger.setStatus("  ");
        LauncherConfigBase execSettings = launcher.getExecutableSettings();
        execSettings.getJavaConfig().reset();
        SplashScreenConfig splashScreen = execSettings.getSplashScreen();
        if (splashScreen.isShow()) {
            String splashImagePath = splashScreen.getBitmapFile(true);
            logger.verbose("Loading splash screen image " + ConsoleFormatter.highlight(splashImagePath) + " to determine its size.");
            try {
                BufferedImage image = ImageIO.read(LauncherFiles.resolveFile(splashImagePath, splashScreen));
                if (image == null) {
                    throw new IOException("No image reader for " + splashImagePath);
                }
                splashScreen.setWidth(image.getWidth());
                splashScreen.setHeight(image.getHeight());
            } catch (IOException e) {
                e.printStackTrace();
                logger.warning("Could not read " + ConsoleFormatter.highlight(splashImagePath) + " to determine size of splash screen.", "splashScreenImageNotReadable");
            }
        }

        // Temporary JRE search entries are added before compilation and taken out in the finally
        // block, using the flag returned here.
        boolean tempJreEntryAdded = addJreSearchPaths(launcher);
        appendLauncherProperties(launcher);
        try {
            // Listing the launcher before compileLauncher means it stays in compiledLaunchers even
            // if compilation throws.
            compiledLaunchers.add(launcher);
            prepareLauncher(launcher);
            compileLauncher(launcher, progressRange, largeFiles, fileHashMap);
            addCustomLauncherFile(launcher);
        } finally {
            logger.end();
            removeTempJreEntry(launcher, tempJreEntryAdded);
        }
    }

    /**
     * When the generator can launch this launcher and returns a JAR, the JAR goes into the file
     * store under ".install4j/" below the launcher's external root prefix, with overwrite and
     * uninstall set to ALWAYS; a null JAR adds nothing.
     */
    protected final void addCustomLauncherFile(Launcher2 launcher2) throws IOException, BuildException {
        if (customLauncherFiles != null) {
            if (customLauncherFiles.isLaunchable(launcher2)) {
                File jar = customLauncherFiles.buildLauncherJar(launcher2);
                if (jar != null) {
                    String prefix = ExecutableHelper.getExternalRootPrefix(launcher2, this);
                    String path = prefix + ".install4j/" + jar.getName();
                    getFileStore().addEntryPath(path, jar, null, true).setTree(new FileEntry(getContext().getProjectConfig(), OverwriteMode.ALWAYS, UninstallMode.ALWAYS));
                }
            }
        }
    }

    /**
     * Takes out the head of the JRE search list, where addJreSearchPaths placed its entry; nothing
     * happens when the flag is false.
     */
    protected final void removeTempJreEntry(Launcher2 launcherConfig, boolean tempEntryAdded) {
        if (tempEntryAdded) {
            launcherConfig.getExecutableSettings().getJavaConfig().getJreSearchSequence().getEntries().removeFirst();
        }
    }

    /**
     * For each search path, places a verified directory lookup at the head of the launcher's JRE
     * search sequence unless an equal entry is already present. Returns true if any entry was
     * added. By default this adds a lookup for "jre" ahead of the configured entries.
     */
    protected final boolean addJreSearchPaths(Launcher2 launcher) {
        List entries = launcher.getExecutableSettings().getJavaConfig().getJreSearchSequence().getEntries();
        boolean tempEntryAdded = false;
        for (String jreSearchPath : getJreSearchPaths()) {
            JreSearchSequence.DirectoryLookup directoryLookup = new JreSearchSequence.DirectoryLookup(launcher.getConfig());
            directoryLookup.setLocation(jreSearchPath);
            directoryLookup.setVerified(true);
            if (!entries.contains(directoryLookup)) {
                entries.addFirst(directoryLookup);
                tempEntryAdded = true;
            }
        }
        return tempEntryAdded;
    }

    /**
     * Default: the single directory "jre".
     */
    protected List<String> getJreSearchPaths() {
        return Collections.singletonList(JRE_KEY);
    }

    protected void prepareLauncher(Launcher2 launcher) throws IOException {

    }

    /**
     * Launchers from a merged project get an id prefixed with their project's application id and a
     * colon. Example: application id "abcd" and launcher id "15" give "abcd:15", while a launcher
     * of this project gets just "15". The TreeMap keeps keys sorted, so the -D options always come
     * out in the same order.
     */
    public Map<String, Object> getLauncherProperties(Launcher2 launcher) {
        Map<String, Object> propertiesMap = new TreeMap<String, Object>();
        ProjectConfig launcherProjectConfig = (ProjectConfig) launcher.getConfig();
        StringBuilder id = new StringBuilder();
        if (launcherProjectConfig != getProjectConfig()) {
            id.append(launcherProjectConfig.getTemplates().getApplicationId(true)).append(':');
        }
        id.append(launcher.getId());
        propertiesMap.put("install4j.launcherId", id.toString());
        boolean swt = launcher.isSwtApp();
        propertiesMap.put("install4j.swt", swt);
        if (swt) {
            if (launcher.getExecutableSettings().getSplashScreen().isShow()) {
                propertiesMap.put("install4j.splashAutoHide", true);
            }
        }
        return propertiesMap;
    }

    /**
     * Launchers built by the custom launcher generator keep their VM parameters unchanged. For the
     * others, each property is appended after a space as "-Dkey=value"; a String value wraps the
     * whole option in double quotes, while a Boolean value is added without quotes.
     */
    private void appendLauncherProperties(Launcher2 launcher) {
        if (customLauncherFiles != null && customLauncherFiles.isLaunchable(launcher)) {
            return;
        }
        JavaLauncherConfig java = launcher.getExecutableSettings().getJavaConfig();
        StringBuilder vmOptions = new StringBuilder();
        vmOptions.append(java.getVmParameters(false));
        Map<String, Object> launcherProperties = getLauncherProperties(launcher);
        for (Map.Entry<String, Object> entry : launcherProperties.entrySet()) {
            if (!vmOptions.isEmpty()) {
                vmOptions.append(' ');
            }
            if (entry.getValue() instanceof String) {
                vmOptions.append('"');
            }
            vmOptions.append("-D").append(entry.getKey()).append('=').append(entry.getValue());
            if (entry.getValue() instanceof String) {
                vmOptions.append('"');
            }
        }
        java.setVmParameters(vmOptions.toString());
    }

    /**
     * Returns null when the file store has no node at the launcher's executable path.
     */
    protected final File getLauncherFile(Launcher2 launcher) throws IOException, BuildException {
        FileTreeNode launcherNode = getFileStore().getChild(ExecutableHelper.getExecutablePath(launcher, this));
        return launcherNode == null ? null : launcherNode.getFile();
    }

    public final FileTreeNode getFileStore() {
        return fileStore;
    }

    public final ProjectConfig getProjectConfig() {
        return context.getProjectConfig();
    }

    public final Logger getLogger() {
        return logger;
    }

    public final String getDataFileName() {
        return dataFileName;
    }

    /**
     * Uses the media set's principal language when it overrides the project's language, and the
     * project default otherwise. A command-line override of sys.languageId then replaces the
     * language but keeps the localization file already chosen. An unknown language id fails the
     * build.
     */
    private void initLanguage() throws BuildException {
        Language defaultLanguage = context.getProjectConfig().getTemplates().getLanguageSettings().getLanguages();
        if (project.isOverridePrincipalLanguage()) {
            this.language = project.getPrincipalLanguage();
            if (language.getLocalizationFile(true).trim().isEmpty() && !defaultLanguage.getLocalizationFile(true).trim().isEmpty()) {
                getLogger().warning("The custom localization file specified for the project is not used because the media file definition overrides it to none.", "customLocalizationFileOverriddenToEmpty");
            }
        } else {
            this.language = defaultLanguage;
        }

        String overrideLanguageId = context.getProjectConfig().getProjectOptions().getOverrideValue("a command line override", "sys.languageId");
        if (overrideLanguageId != null) {
            LanguageRegistry.Language languageInfo = LanguageRegistry.getInstance().findLanguage(overrideLanguageId);
            if (languageInfo == null) {
                throw new BuildException("Language " + overrideLanguageId + " does not exist");
            }
            Language newLanguage = new Language(context.getProjectConfig(), languageInfo.getId());
            newLanguage.setLocalizationFile(this.language.getLocalizationFile(true));
            this.language = newLanguage;
        }

        getLogger().verbose("Installer language is " + language.resolveLanguage().getName());
        String f = language.getLocalizationFile(true);
        if (!f.trim().isEmpty()) {
            getLogger().verbose("Custom localization file is " + ConsoleFormatter.highlight(f));
        }
    }

    /**
     * Uses the resolved media file name; an empty name fails the build.
     */
    private void initMediaFileName() throws BuildException {
        mediaFileName = project.getResolvedMediaFileName();
        if (mediaFileName.isEmpty()) {
            throw new BuildException("Media file name cannot be empty");
        }
    }

    public Map<File, FileTreeNode> getFileMap() {
        return fileMapper.getFileMappings();
    }

    /**
     * Builds the launcher for a custom installer application. When the configured name is null or
     * empty, the executable name is used instead. The arguments start with the application id,
     * followed by the bean's arguments, and are trimmed. Example: id "123" with no arguments gives
     * "123".
     */
    protected Launcher2 createApplicationLauncher(ApplicationConfig customApplicationConfig) throws IOException {
        CustomApplication customApplication = (CustomApplication) customApplicationConfig.getOrInstantiateBean();

        String name = customApplicationConfig.getName(true);
        if (name == null || name.isEmpty()) {
            name = customApplication.getExecutableName();
        }
        Launcher2 launcher = createLauncherConfig(customApplicationConfig, customApplication, APPLICATION_CLASS_NAME, name, CUSTOM_ICON_PNGS, CUSTOM_ICNS, CUSTOM_ICO);
        launcher.setCustomizedId(customApplicationConfig.getDisplayedId());
        launcher.setFileset(customApplicationConfig.getFilesetId());
        launcher.setExcludeFromMenu(true);

        LauncherConfigBase execSettings = launcher.getExecutableSettings();
        ExecutableConfig executableConfig = execSettings.getExecutableConfig();
        boolean changeWorkingDir = customApplication.isChangeWorkingDir();
        executableConfig.setChangeWorkingDirectory(changeWorkingDir);
        if (changeWorkingDir) {
            executableConfig.setWorkingDirectory(customApplication.getWorkingDir().getPath());
        }
        executableConfig.setExecutionLevel(toExecutionLevel(customApplication.getVistaExecutionLevel()));

        JavaLauncherConfig java = execSettings.getJavaConfig();
        java.setArguments((ApplicationIdHelper.getId(getProjectConfig(), customApplicationConfig) + " " + customApplication.getArguments()).trim());
        return launcher;
    }

    /**
     * Shared setup for generated application executables: no VM options file, overwrite on, and
     * Mac entitlements turned on only for a non-empty path. With a custom icon, the files come
     * from the application config. Otherwise the default PNGs and the alternative icon come from
     * the launcher icon directory, and the icns file from its "macos" subfolder. Native libraries
     * are searched in ".install4j" and its "user" subfolder.
     */
    protected Launcher2 createLauncherConfig(ApplicationConfig customApplicationConfig, ApplicationWithPath applicationWithPath, String mainClass, String executableName, String[] pngIconNames, String icnsIconName, String alternativeIconName) throws IOException {
        Launcher2 launcher = new Launcher2(customApplicationConfig.getConfig());
        launcher.setId(customApplicationConfig.getId());
        launcher.setInstallerApplication(customApplicationConfig);
        launcher.getVmOptionsFile().setMode(VmOptionsFileMode.NONE);
        launcher.setUnixMode(applicationWithPath.getUnixMode());
        launcher.setOverwriteExisting(true);

        String macOSEntitlements = customApplicationConfig.getMacEntitlementsFile(true);
        launcher.setMacEntitlementsFile(macOSEntitlements);
        if (macOSEntitlements != null && !macOSEntitlements.isEmpty()) {
            launcher.setAddMacEntitlements(true);
        }
        launcher.getCustomScriptContent().copyFrom(customApplicationConfig.getCustomScript());
        launcher.getInfoPlistContent().copyFrom(customApplicationConfig.getInfoPlist());
        LauncherConfigBase execSettings = launcher.getExecutableSettings();
        execSettings.getApplicationSettings().setName(executableName);
        launcher.setName(executableName);
        ExecutableConfig executableConfig = execSettings.getExecutableConfig();
        executableConfig.setExecutableDir(applicationWithPath.getUsedExecutableDirectory());
        executableConfig.setName(applicationWithPath.getExecutableName());

        launcher.setUseCustomMacosExecutableName(applicationWithPath.isUseCustomMacosExecutableName());
        launcher.setCustomMacosExecutableName(applicationWithPath.getCustomMacosExecutableName());

        executableConfig.setDpiAware(getContext().getEnumProperty(DPI_AWARE, DpiAwareness.JAVA9_PLUS, DpiAwareness::fromXmlValue));
        executableConfig.setExecutableMode(getExecutableMode(applicationWithPath));
        executableConfig.setRedirectStderr(false);
        executableConfig.setRedirectStdout(false);
        executableConfig.setIconSet(true);
        if (applicationWithPath.isUseCustomIcon()) {
            launcher.setIcnsFile(customApplicationConfig.getCustomIcnsFile(true));
            executableConfig.setIconFile(customApplicationConfig.getCustomIcoFile(true));
            launcher.setIconImageFiles(IconFileResolver.resolve(applicationWithPath.getCustomIconImageFiles(), launcher));
        } else {
            File iconDir = Install4JApplication.getInstance().getLauncherIconDirectory();
            List<File> launcherPngFiles = new ArrayList<>();
            for (String pngIconName : pngIconNames) {
                launcherPngFiles.add(new File(iconDir, pngIconName));
            }
            launcher.setIconImageFiles(launcherPngFiles);
            File icnsDir = new File(iconDir, "macos");
            String file = new File(icnsDir, icnsIconName).getAbsolutePath();
            launcher.setIcnsFile(file);
            String path = new File(iconDir, alternativeIconName).getAbsolutePath();
            executableConfig.setIconFile(path);
        }
        JavaLauncherConfig java = execSettings.getJavaConfig();
        java.setMainClass(mainClass);
        setVmOptions(applicationWithPath, customApplicationConfig, java);
        List<String> libPaths = Arrays.asList(".install4j", ".install4j" + File.separator + "user");
        java.getNativeLibraryDirectories().setDirectories(libPaths);
        ExecutableHelper.applyExternalRoots((ProjectConfig) customApplicationConfig.getConfig(), execSettings);
        return launcher;
    }

    /**
     * Trimming removes the leading space that getAddOpensOption puts in front of the option.
     */
    protected final void setVmOptions(Application bean, ApplicationConfig applicationConfig, JavaLauncherConfig javaLauncherConfig) {
        StringBuilder vmOptions = new StringBuilder();
        appendVmOptions(bean, applicationConfig, vmOptions, javaLauncherConfig.getVmOptions());
        javaLauncherConfig.setVmParameters(vmOptions.toString().trim());
    }

    /**
     * When the minimum Java version is 9 or higher, the add-opens option goes straight into the
     * parameters. Otherwise it becomes an option for Java 9+ only, and only if the maximum is
     * blank or at least 9. Example: min 8 and max 11 add the versioned option; min 8 and max 8 add
     * none. After the bean's own expanded parameters, two versioned options are always added: one
     * for Java 16–23 and one for Java 24+.
     */
    protected final void appendVmOptions(Application bean, ConfigSection settings, StringBuilder vmOptions, VmOptions vmOptionsList) {
        if (JavaVersionUtil.getMajorVersion(getProjectConfig().getTemplates().getEffectiveMinJavaVersion()) >= 9) {
            vmOptions.append(getAddOpensOption());
        } else {
            // older minimum Java versions get the option only for Java 9+ at runtime
            String effectiveMaxJavaVersion = getProjectConfig().getTemplates().getEffectiveMaxJavaVersion();
            if (effectiveMaxJavaVersion.isBlank() || JavaVersionUtil.getMajorVersion(effectiveMaxJavaVersion) >= 9) {
                List<JvmOption> jvmOptions = vmOptionsList.getVmOptions();
                jvmOptions.add(createVersionedOption("9-", getAddOpensOption().trim()));
            }
        }

        String bvo = bean.getVmParameters();
        bvo = expandVariables(bvo, settings.getConfig());
        if (!bvo.isBlank()) {
            vmOptions.append(' ').append(bvo);
        }
        List<JvmOption> jvmOptions = vmOptionsList.getVmOptions();
        jvmOptions.add(createVersionedOption("16-23", "-Djava.security.manager=allow"));
        jvmOptions.add(createVersionedOption("24-", "--enable-native-access=ALL-UNNAMED"));
    }

    @NotNull
    private JvmOption createVersionedOption(String javaVersion, String line) {
        JvmOption option = new JvmOption(getProjectConfig());
        option.setLine(line);
        option.setJavaVersion(javaVersion);
        return option;
    }

    /**
     * The leading space lets the option be appended to a parameter string as is; callers trim it
     * when it stands alone.
     */
    protected String getAddOpensOption() {
        return " --add-opens java.desktop/java.awt=ALL-UNNAMED";
    }

    @NotNull
    protected ExecutableMode getExecutableMode(ApplicationWithPath applicationWithPath) {
        return ExecutableMode.GUI;
    }

    /**
     * Any other level, null included, maps to AS_INVOKER.
     */
    private static ExecutionLevel toExecutionLevel(VistaExecutionLevel l) {
        if (l == VistaExecutionLevel.REQUIRE_ADMINISTRATOR) {
            return ExecutionLevel.REQUIRE_ADMINISTRATOR;
        } else if (l == VistaExecutionLevel.HIGHEST_AVAILABLE) {
            return ExecutionLevel.HIGHEST_AVAILABLE;
        } else {
            return ExecutionLevel.AS_INVOKER;
        }
    }

    /**
     * Resolves variables in the string through the project options of the given project file.
     */
    protected static String expandVariables(String vmStr, ProjectFile projectFile) {
        return projectFile.getProjectOptions().resolveValue(vmStr);
    }

    /**
     * A null file stays null; otherwise variables in its path are resolved through the project
     * options.
     */
    protected File resolveLocalFile(File f) {
        if (f == null) {
            return null;
        }
        return new File(getProjectConfig().getProjectOptions().resolveValue(f.getPath()));
    }

    /**
     * The file name of a launcher executable with the given base name; Windows media add ".exe".
     */
    public String getExecutableFileName(String baseName) {
        return baseName;
    }

    public String mapPath(String path) {
        return path;
    }

    /**
     * Starts the walk at the file store root with an empty path prefix.
     */
    protected void writeContent(ZipArchive archive, Set<Integer> componentIds, ArchiveBuilder.EntryProcessor contentFilter) throws IOException, InterruptedException, BuildException {
        writeEntries(archive, getFileStore(), "", componentIds, contentFilter);
    }

    /**
     * Files and symlinks go in only when their component set equals the requested set exactly. A
     * directory goes in when its set contains every requested id, and then its children are
     * visited, so a shared directory appears in the segment of each of its component sets. Entries
     * with no component set are skipped. Names are joined with backslashes, directories end with
     * one, and cancellation is checked before each entry and raises InterruptedException.
     */
    private void writeEntries(ArchiveBuilder archive, FileTreeNode folder, String path, Set<Integer> componentIds, ArchiveBuilder.EntryProcessor contentFilter) throws IOException, InterruptedException {
        for (FileTreeNode entry : folder.getChildren()) {
            if (getContext().isCanceled()) {
                throw new InterruptedException();
            }
            String entryPath = entry.getPath();
            Set<Integer> entryComponentIds = fileCollector.getFileComponents(entryPath);
            String name = PathUtil.joinPath(path, entry.getName2(), '\\');
            if (isLinkingEnabled() && entry.isSymlink()) {
                // symlinks are stored as separate link description files
                if (entryComponentIds != null && entryComponentIds.equals(componentIds)) {
                    // A link without a backing file gets the current time as its modification
                    // time.
                    long mtime = entry.getFile() == null ? System.currentTimeMillis() : entry.getFile().lastModified();
                    File linkFile = PathUtil.createTimestampedFile(2, entry.getSymlinkTarget(), mtime, getOutputDirectory());
                    archive.addEntry(new ArchiveEntry2(name + ".i4jlnk", linkFile));
                }
            } else if (entry.isFile()) {
                if (entryComponentIds != null && entryComponentIds.equals(componentIds)) {
                    if (contentFilter != null) {
                        // Permissions are applied through the content filter only when a filter
                        // exists; the default createContentFilter returns null.
                        PathUtil.applyPermissions(contentFilter, entry, 511);
                    }
                    ArchiveEntry2 archiveEntry = new ArchiveEntry2(name, entry.getFile());
                    archive.addEntry(archiveEntry);
                }
            } else if (entry.isDirectory()) {
                if (entryComponentIds != null && entryComponentIds.containsAll(componentIds)) {
                    // A directory entry carries the output directory as its file and a name ending
                    // in a backslash.
                    ArchiveEntry2 archiveEntry = new ArchiveEntry2(name + "\\", getOutputDirectory());
                    archive.addEntry(archiveEntry);
                    writeEntries(archive, entry, name, componentIds, contentFilter);
                }
            }
        }
    }

    /**
     * Hook for subclasses; this class supplies no extra launcher.
     */
    public Launcher2 createExtraLauncher() throws IOException {
        return null;
    }

    /**
     * Shrinking happens only for standalone projects and for builds other than test installers and
     * launchers-only builds; otherwise the runtime JAR is copied unchanged. The class set starts
     * with fixed launcher classes. It then gains the class name of each enabled bean that the
     * filter visits, the installer and uninstaller classes for builds that are not installer
     * builds, and the application class when an application is included.
     */
    protected void shrinkRuntime() throws IOException {
        File shrunkFile = getRuntimeJarFile();

        File source = Install4JApplication.getInstance().getRuntimeJar(getContext().isModularRuntime());
        ProjectConfig projectConfig = getProjectConfig();
        BuildType buildType = getContext().getBuildOptions().getBuildType();
        if (projectConfig.isStandalone() && buildType != BuildType.TEST_INSTALLER && buildType != BuildType.LAUNCHERS_ONLY) {
            getLogger().info("Shrinking runtime");
            Set<String> excludedClasses = new HashSet<String>(Arrays.asList(
                    "com.install4j.runtime.launcher.WinLauncher",
                    "com.install4j.runtime.launcher.MacLauncher",
                    "com.install4j.runtime.launcher.Launcher",
                    "com.install4j.runtime.launcher.UnixLauncher",
                    "com.install4j.runtime.launcher.FirstRun",
                    "com.install4j.runtime.launcher.integration.SingleBundleUpdater",
                    "com.exe4j.runtime.jpms.ModuleHandler",
                    "com.install4j.runtime.installer.helper.versionspecific.Java9Helper"
            ));
            // visitBean always returns false and only gathers class names. acceptApplication
            // returns true for the installer and uninstaller applications in installer builds, and
            // for applications that are disabled or excluded by the media set.
            projectConfig.filterBeans(new BeanConfig.BeanFilter() {
                @Override
                public boolean visitBean(BeanConfig bean) {
                    if (bean.isEnabled()) {
                        String className = bean.getBeanClassName();
                        if (!className.isEmpty()) {
                            excludedClasses.add(className);
                        }
                    }
                    return false;
                }

                @Override
                public boolean shouldDescend() {
                    return true;
                }

                @Override
                public boolean acceptApplication(BeanConfig application) {
                    if (isInstallerBuild() && ("installer".equals(application.getId()) || "uninstaller".equals(application.getId()))) {
                        return true;
                    }
                    return !application.isEnabled() || project.getExcludedBeans().contains(application.getId());
                }
            }, true);

            if (!isInstallerBuild()) {
                excludedClasses.add("com.install4j.runtime.installer.Installer");
                excludedClasses.add("com.install4j.runtime.installer.Uninstaller");
            }
            // Always true for builds that are not installer builds. For installer builds it is
            // true only when compileLaunchers recorded at least one installer, so that method must
            // run first.
            boolean appIncluded = !isInstallerBuild() || !getProcessedInstallers().isEmpty();
            if (appIncluded) {
                excludedClasses.add(APPLICATION_CLASS_NAME);
            }

            RuntimeShrinker runtimeShrinker = new RuntimeShrinker(source, shrunkFile, excludedClasses, Collections.singletonList(""), Arrays.asList(
                    "com.install4j.runtime.installer.platform.win32", "com.install4j.runtime.installer.helper.versionspecific",
                    "com.install4j.runtime.shaded.jline"), collectRuntimeEntries(appIncluded));
            runtimeShrinker.setEntryTime(getContext().getWriteTime());
            Set<String> removedFiles = runtimeShrinker.shrink();
            // Percentage saved, truncated by integer division; long arithmetic keeps 100 times a
            // large length from overflowing. Example: a 1000-byte source shrunk to 640 bytes gives
            // 100 - 64 = 36 %.
            int reduction = (int) (100L - 100L * shrunkFile.length() / source.length());
            getLogger().verbose("Removed " + removedFiles.size() + " unused classes from the runtime JAR file");
            getLogger().verbose("Shrunk runtime JAR file by " + reduction + " %");
        } else {
            FileUtil.copyFile(source, shrunkFile);
        }
    }

    /**
     * With an application included, "user.jar" from the root folder comes first if it exists. Then
     * the entries of this project and of each enabled merged project are added.
     */
    private ClassPath collectRuntimeEntries(boolean appIncluded) throws IOException {
        ClassPath cp = new ClassPath();
        if (appIncluded) {
            FileTreeNode userJar = getRootFolder().getChild("user.jar");
            if (userJar != null) {
                JarClassSource jarClassSource = new JarClassSource();
                jarClassSource.setSourcePath(userJar.getFile().getPath());
                cp.add(jarClassSource);
            }
        }

        ProjectConfig projectConfig = getProjectConfig();
        collectJarEntries(cp, projectConfig, appIncluded);
        for (ProjectConfig mergedProject : projectConfig.getTemplates().getMergedProjects().getEnabledProjectConfigs()) {
            collectJarEntries(cp, mergedProject, appIncluded);
        }
        return cp;
    }

    /**
     * Custom code entries are added only when an application is included: each archive listed in a
     * scan directory, or the file of an archive or resource entry, resolved against "." and made
     * canonical. The class path and module path of every non-external launcher are always added,
     * read from a loaded copy of its settings.
     */
    private void collectJarEntries(ClassPath cp, ProjectConfig projectConfig, boolean appIncluded) throws IOException {
        if (appIncluded) {
            for (PathEntry entry : projectConfig.getMedia().getCustomCode().getHandlers()) {
                if (entry instanceof CustomCode.ScanDirectoryEntry) {
                    CustomCode.ScanDirectoryEntry scanDirectoryEntry = (CustomCode.ScanDirectoryEntry) entry;
                    String[] jarNames = scanDirectoryEntry.listArchiveNames();
                    if (jarNames != null) {
                        for (String jarName : jarNames) {
                            JarClassSource jarClassSource = new JarClassSource();
                            jarClassSource.setSourcePath(resolveCanonicalFile(new File(entry.resolveAgainst("."), jarName).getPath(), entry).getAbsolutePath());
                            cp.add(jarClassSource);
                        }
                    }
                } else if (entry instanceof CustomCode.ArchiveEntry || entry instanceof CustomCode.ResourceEntry) {
                    JarClassSource jarClassSource = new JarClassSource();
                    jarClassSource.setSourcePath(resolveCanonicalFile(entry.resolveAgainst("."), entry).getAbsolutePath());
                    cp.add(jarClassSource);
                }
            }
        }

        for (Launcher2 launcher : projectConfig.getLaunchers().getItems()) {
            if (!launcher.isExternal()) {
                LauncherConfigBase launcherConfig = launcher.copy(false).getExecutableSettings();
                launcherConfig.ensureLoaded();
                BundleFileCollector bundleFileCollector = new BundleFileCollector(this);
                bundleFileCollector.visitEntries(ClassPathMode.CLASSPATH, launcherConfig.getJavaConfig().getClassPath().getExpandedEntries(true), cp);
                bundleFileCollector.visitEntries(ClassPathMode.MODULE, launcherConfig.getJavaConfig().getModulePath().getExpandedEntries(true), cp);
            }
        }
    }

    /**
     * Location that shrinkRuntime writes to, named "i4jruntime.jar" in the output directory.
     */
    protected File getRuntimeJarFile() {
        return new File(getOutputDirectory(), "i4jruntime.jar");
    }

    /**
     * Each call gets a PackedFileInfo built on the two digests this compiler holds.
     */
    public PackedFileInfo createPackedFileInfo() {
        return new PackedFileInfo(md5Digest, sha256Digest);
    }

    /**
     * Creates the component mapping and identifies the components; compileContentSegment and
     * writeEntries need it in place first.
     */
    protected void initFileCollector(List<String> splitFiles, Map<String, String> fileHashMap) throws IOException, BuildException {
        fileCollector = new FileComponentMapper(this, splitFiles, fileHashMap);
        fileCollector.identifyComponents();
    }

    /**
     * Hook for subclasses; this class does nothing after compilation.
     */
    public void afterCompile() {
    }

    /**
     * Default: no specific bitness.
     */
    protected Bitness getBitness() {
        return Bitness.UNDEFINED;
    }

    /**
     * Launcher options exist only when the media set has a non-empty download URL;
     * matchesLauncherOptions also requires the component to be downloadable.
     */
    public boolean hasLauncherOptions() {
        return !getProject().getDownloadUrl(true).isEmpty();
    }

    public boolean matchesLauncherOptions(Component2 component) {
        return component.getDownloadable() && hasLauncherOptions();
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setCompiledFiles(Map<FileTreeNode, File> compiledFiles) {
        this.compiledFiles = compiledFiles;
    }

    public Map<FileTreeNode, File> getCompiledFiles() {
        return compiledFiles;
    }

    /**
     * Builds two lists: path prefixes from the comma-separated extension variable, and exact paths
     * from the JavaFX and binaries flags. Each binary name becomes four paths. Example: "jshell"
     * gives "Contents/Home/bin/jshell", "Contents/Home/jre/bin/jshell", "bin/jshell" and
     * "bin/jshell.exe". With both lists empty, EntryFilter.NONE is returned.
     */
    protected ArchiveOptions.EntryFilter createJreFilter(ArchiveInputFilter jreBundle) throws BuildException {
        List<String> removePathList = new ArrayList<>();
        String removePaths = getContext().getExtensionVariable(JRE_REMOVE_PATHS, null);
        if (removePaths != null) {
            removePathList.addAll(Arrays.asList(removePaths.split(",")));
        }

        List<String> removePaths2 = new ArrayList<String>();
        if (getContext().getBooleanProperty(JRE_REMOVE_JAVAFX, false)) {
            removePaths2.addAll(Arrays.asList(
                    "Contents/Home/jre/lib/libjfxwebkit.dylib",
                    "Contents/Home/lib/libjfxwebkit.dylib",
                    "bin/jfxwebkit.dll"
            ));
        }
        if (getContext().getBooleanProperty(JRE_REMOVE_BINARIES, false)) {
            String[] binaries = {"java", "javaw", "jshell", "jcmd",
                    "jdbg", "jdb", "jrunscript",
                    "javac", "jconsole", "jabswitch", "jaccessinspector", "jaccesswalker",
                    "jfr", "jmap", "jstat", "jstatd", "jinfo", "jps", "jstack", "jcmd",
                    "jwebserver", "jpackage", "jlink", "jimage", "jpackage", "jcmd", "jinfo", "jps", "jstack", "jstatd", "jmap", "jstat", "jcmd", "jwebserver", "jpackage", "jlink", "jimage",
                    "keytool", "kinit", "klist", "ktab", "rmiregistry"};
            removePaths2.addAll(Stream.of(binaries).flatMap(it -> Stream.of(
                            "Contents/Home/bin/" + it,
                            "Contents/Home/jre/bin/" + it,
                            "bin/" + it,
                            "bin/" + it + ".exe"
                    ))
                    .toList());
        }

        if (removePathList.isEmpty() && removePaths2.isEmpty()) {
            return ArchiveOptions.EntryFilter.NONE;
        }

        // Returns null to drop an entry and the unchanged path to keep it; prefixes are checked
        // before exact paths, and each drop is logged verbosely.
        return path -> {
            for (String prefix : removePathList) {
                if (path.startsWith(prefix)) {
                    getLogger().verbose("skipped " + ConsoleFormatter.highlight(path) + " because of JRE bundle filter \"" + prefix + ".*\"");
                    return null;
                }
            }
            for (String exact : removePaths2) {
                if (path.equals(exact)) {
                    getLogger().verbose("skipped " + ConsoleFormatter.highlight(path) + " because of JRE bundle filter \"" + exact + "\"");
                    return null;
                }
            }
            return path;
        };
    }

    public String getPathSeparator() {
        return "/";
    }

    public String getClassPathSeparator() {
        return ":";
    }

    protected void prepareLaunchers(List<Launcher2> launchers) throws IOException, BuildException {

    }

    public final LauncherGenerator getCustomLauncherFiles() {
        return customLauncherFiles;
    }

    /**
     * Throws IllegalStateException until resolveJreBundle has run; null afterwards means no bundle
     * is shipped.
     */
    @Nullable
    public ArchiveInputFilter getJreBundle() {
        if (!jreResolved) {
            throw new IllegalStateException();
        }
        return jreBundle;
    }

    /**
     * The flag is set first, so getJreBundle works even when the bundle is skipped or none is
     * configured. With a known bundle version, a warning is given when the minimum is above the
     * bundle version or, only if the minimum passes, when the maximum is below it. Example: bundle
     * "17.0.2" with minimum "21" warns. A NumberFormatException for a pre-created bundle becomes a
     * BuildException with the bundle hint.
     */
    public void resolveJreBundle(boolean resolveExecutable) throws BuildException {
        this.jreResolved = true;
        JreBundle jreBundle = getProject().getCachedDescriptor();
        if (!getContext().getBuildOptions().isSkipJreBundle() && jreBundle.hasBundle()) {
            try {
                this.jreBundle = selectJreBundle(jreBundle.getSource(), resolveExecutable);
                Install4JApplicationConfig generalSettings = getProjectConfig().getTemplates();
                String minJavaVersion = generalSettings.getJavaMinVersion(true);
                String maxJavaVersion = generalSettings.getJavaMaxVersion(true);
                String bundleJavaVersion = this.jreBundle.getJavaVersion();
                if (!bundleJavaVersion.equals("unknown")) {
                    if (!minJavaVersion.isBlank() && !VersionUtil.isAtLeast(bundleJavaVersion, minJavaVersion)) {
                        getLogger().warning("The configured Java minimum version " + minJavaVersion + " is too high for the bundled JRE. It should be at most " + bundleJavaVersion + ".", "javaMinVersionTooLow");
                    } else if (!maxJavaVersion.isBlank() && !VersionUtil.isAtLeast(maxJavaVersion, bundleJavaVersion)) {
                        getLogger().warning("The configured Java maximum version " + maxJavaVersion + " is too low for the bundled JRE. It should be at least " + bundleJavaVersion + ".", "javaMaxVersionTooLow");
                    }
                }
            } catch (NumberFormatException e) {
                if (jreBundle.getSource() == JreBundleSource.PRE_CREATED) {
                    throw new BuildException("The name of the pre-created JRE bundle must be in canonical form. " + JRE_HINT_MESSAGE);
                } else {
                    throw e;
                }
            }
        }
    }

    @NotNull
    private ArchiveInputFilter selectJreBundle(JreBundleSource source, boolean createExecutable) throws BuildException {
        return switch (source) {
            case PRE_CREATED -> {
                yield createExecutable ? jreBundle : loadPreCreatedJre();
            }
            case GENERATED -> createGeneratedJre(createExecutable);
            default -> throw new RuntimeException(source.name());
        };
    }

    @NotNull
    private ArchiveInputFilter loadPreCreatedJre() throws BuildException {
        String platform = getProject().getCachedDescriptor().getPlatform(true);
        BundleEntry bundleEntry = JreBundleCache.getInstance().findBundle(platform);
        String version;
        String platform2;
        if (bundleEntry != null) {
            version = bundleEntry.getVersion();
            platform2 = bundleEntry.getPlatform();
        } else {
            version = null;
            platform2 = null;
        }
        try {
            File file = JreBundleCache.getInstance().resolveBundle(platform, getContext().getProjectConfig(), true);
            return new ArchiveInputFilter(file, resolveMinJavaVersion(version, file), resolveMaxJavaVersion(platform2, file));
        } catch (FileNotFoundException e) {
            throw new BuildException(e);
        }
    }

    @NotNull
    private ArchiveInputFilter createGeneratedJre(boolean resolveExecutable) {
        logger.info(resolveExecutable ? "Creating JRE bundle:" : "Checking JDK provider for JRE bundle:");
        logger.setStatus("  ");
        try {
            return JdkJreBuilder.create(this, resolveExecutable, allowsJdkProvider());
        } finally {
            logger.end();
        }
    }

    /**
     * Hook for subclasses; by default, generated JRE bundles may not use a JDK provider.
     */
    protected boolean allowsJdkProvider() {
        return false;
    }

    @NotNull
    public abstract String getInstallerName();

    @NotNull
    private String resolveMinJavaVersion(String minFromBundle, File jreBundle) {
        // Prefers the version given by the cache entry and falls back to the bundle file.
        return minFromBundle != null ? minFromBundle : JdkTools.getMinVersion(jreBundle);
    }

    @NotNull
    private String resolveMaxJavaVersion(String maxFromBundle, File jreBundle) {
        return maxFromBundle != null ? maxFromBundle : JdkTools.getMaxVersion(jreBundle);
    }

    /**
     * Logs the bundle's file name when the JRE is added.
     */
    protected void logJreAdded(ArchiveInputFilter jreBundle) {
        getLogger().info("Adding JRE (" + jreBundle.getFile().getName() + ")");
    }

    public boolean isCustomBuild() {
        return false;
    }

    protected ArchiveOptions.PostProcessor createPostProcessor() {
        return null;
    }

    /**
     * Follows the project's preserve-symlinks setting; when true, writeEntries stores symlinks as
     * link description files.
     */
    public boolean isLinkingEnabled() {
        return context.getProjectConfig().getFileSettings().getPreserveSymlinks();
    }

    /**
     * Only test installer builds count as incremental.
     */
    public boolean isIncrementalBuild() {
        return context.getBuildOptions().getBuildType() == BuildType.TEST_INSTALLER;
    }

    public static MediaSetCompiler getCurrent() {
        return currentCompiler.get();
    }

    /**
     * Returns an AutoCloseable meant for try-with-resources; closing it clears the thread's value
     * instead of restoring an earlier compiler.
     */
    public static AutoCloseable activate(MediaSetCompiler compiler) {
        currentCompiler.set(compiler);
        return () -> currentCompiler.remove();
    }

    /**
     * Hook for subclasses; by default no root entry is excluded.
     */
    public boolean isExcludedFromBuild(Root entry) {
        return false;
    }
}
