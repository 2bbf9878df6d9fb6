/*
 * Compiles one installer media file in two phases. buildInstaller does the eager work: it compiles
 * launchers and the uninstaller, fills the mediaFiles tree, adds or rewrites the JRE bundle and
 * may replace user.jar with a Pack200 file. The callable it returns later writes the content
 * segments, a stats.properties entry, the media file itself through the abstract
 * createContentFile, and a debug installer. The messages bundle is set at the start of
 * buildInstaller and read by createExtraLauncher. initMediaFileName marks an incremental test
 * build, which skips launcher compilation, the uninstaller, the JRE bundle and compression.
 */
package com.install4j.compiler;

import com.welneria.internal.io.CountingInputStream;
import com.welneria.internal.util.ProgressRange;
import com.welneria.internal.util.StringUtil;
import com.install4j.ArchiveInputFilter;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveOptions;
import com.install4j.archive.tar.TarArchive;
import com.install4j.compiler.build.CustomCodeBuilder;
import com.install4j.compiler.build.DebugInstallerBuilder;
import com.install4j.compiler.build.FileComponentMapper;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.config.InstallerType;
import com.install4j.config.LauncherConfig;
import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.application.ApplicationType;
import com.install4j.config.component.Component2;
import com.install4j.config.component.LanguageSettings;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.ContentFilesType;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.InstallerMediaBase;
import com.install4j.config.media.PlatformMediaConfig;
import com.install4j.launcher.Logger;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.dsl.annotations.JavaLauncherConfig;
import com.install4j.dsl.annotations.LauncherConfigBase;
import com.install4j.b.b.classpath.ClassPathList.Archive;
import com.install4j.b.b.classpath.ClassPathList;
import com.install4j.launcher2.BuildException;
import com.install4j.runtime.beans.applications.InstallerApplication;
import com.install4j.runtime.beans.applications.UninstallerApplication;
import com.install4j.runtime.installer.frontend.Messages;
import com.install4j.runtime.util.VersionCheck;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.jooq.lambda.Unchecked;
import org.jooq.lambda.fi.util.function.CheckedConsumer;

/**
 * Builds one installer media file. It compiles the launchers and the uninstaller, collects entries
 * in the mediaFiles tree and adds the JRE bundle if there is one. It returns a MediaFileCallable that
 * does the compression only when it is called.
 */
public abstract class MediaCompiler2 extends MediaSetCompiler {
    /**
     * Main class of the installer launcher described by createInstallerConfig.
     */
    protected static final String INSTALLER_CLASS_NAME = "com.install4j.runtime.installer.Installer";
    /**
     * Icon names passed to createLauncherConfig for the uninstaller launcher, together with the
     * macOS and Windows icon files below.
     */
    private static final String[] UNINSTALL_ICONS = new String[]{"uninstall_16.png", "uninstall_32.png", "uninstall_48.png", "uninstall_128.png", "uninstall_256.png"};
    private static final String UNINSTALL_ICON_MAC = "uninstall.icns";
    private static final String UNINSTALL_ICON = "uninstall.ico";
    private ResourceBundle messages;
    /**
     * Root of the entries that go into the media file. getRootFolder returns it, and the callable
     * hands it to createContentFile and the debug installer builder.
     */
    private FileTreeNode mediaFiles = FileTreeNode.createRoot(this);
    /**
     * Set by the first isCustomBuild call that rejects Pack200, so the warning is logged once per
     * compiler. It is volatile so that a set flag is seen by other threads.
     */
    private volatile boolean pack200Warned;

    protected MediaCompiler2(InstallerMediaBase installerMediaConfig, MediaBuilder mediaBuilder) {
        super(installerMediaConfig, mediaBuilder);
    }

    // Reads the whole bundle to count its uncompressed size and to detect Pack200 entries
    protected static void inspectJreBundle(File jreBundleFile, ExecutableConfig executableConfig) throws IOException {
        try {
            boolean pack200Found = false;
            // The counter sits above the GZIP stream, so it counts decompressed tar bytes rather
            // than the size of the file on disk.
            CountingInputStream cis = new CountingInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(jreBundleFile))));
            TarArchiveInputStream tiis = new TarArchiveInputStream(cis);
            TarArchiveEntry entry;
            while ((entry = tiis.getNextEntry()) != null) {
                if (entry.getName().endsWith(".jar.pack")) {
                    pack200Found = true;
                }
            }
            tiis.close();
            // The uncompressed byte count is narrowed to int and stored with setRunState, and the
            // Pack200 flag is stored with setDirty.
            executableConfig.setRunState((int) cis.getCount());
            executableConfig.setDirty(pack200Found);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new IOException("The JRE bundle " + jreBundleFile + " is damaged and cannot be read.", e);
        }
    }

    /**
     * Writes the final media file from the given tree, reporting progress in filesRange. The
     * callable from buildInstaller calls it with the data file names collected by
     * writeContentFiles.
     */
    protected abstract File createContentFile(ProgressRange filesRange, FileTreeNode root, Set<String> perComponentDatfiles) throws InterruptedException, IOException, BuildException;

    /**
     * Does nothing when no JRE bundle is configured. Otherwise it registers the original file and
     * adds the possibly rewritten bundle to the media root as jre.tar.gz.
     */
    private void addJreBundle() throws IOException, InterruptedException, BuildException {
        ArchiveInputFilter jreBundle = getJreBundle();
        if (jreBundle != null) {
            logJreAdded(jreBundle);
            initOutputDirectory(jreBundle.getFile());
            addBundleFile(jreBundle.getFile());
            mediaFiles.addEntry("jre.tar.gz", transformJreBundle(jreBundle));
        }
    }

    /**
     * Returns the original bundle file when there is neither an entry filter nor a language
     * transform. Otherwise it writes a gzip tar with the same file name into the output directory,
     * passing jre_temp to ArchiveOptions.addJre.
     */
    protected File transformJreBundle(ArchiveInputFilter jreBundle) throws BuildException, IOException, InterruptedException {
        ArchiveOptions.EntryFilter transformation = createJreFilter(jreBundle);
        ArchiveBuilder.Transform transform = initLanguage();
        File bundleFile = jreBundle.getFile();
        if (transformation == ArchiveOptions.EntryFilter.NONE && transform == null) {
            return bundleFile;
        } else {
            getLogger().info("Transforming JRE bundle");
            File jreTempDir = new File(getOutputDirectory(), "jre_temp");
            jreTempDir.mkdir();
            File optimizedBundle = new File(getOutputDirectory(), bundleFile.getName());
            // A file already present under that name is reused as it is, so a bundle rewritten
            // earlier into this output directory is not built again.
            if (!optimizedBundle.exists()) {
                // The try-with-resources closes the GZIP stream after tarArchive.finish, which
                // completes the gzip output.
                try (GZIPOutputStream os = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(optimizedBundle)))) {
                    TarArchive tarArchive = new TarArchive(os, new ProgressRange(0F, 1F), getContext(), Logger.NO_OP_LOGGER, true);
                    tarArchive.setTransform(transform);
                    tarArchive.setEntryProcessor(createBundleProcessor());
                    ArchiveOptions.addJre(tarArchive, bundleFile, "", jreTempDir, '/', new ProgressRange(0F, 1F), Logger.NO_OP_LOGGER,
                            getContext(), transformation, createPostProcessor(), 384);
                    // Subclass hooks run after the JRE entries are added and before the archive is
                    // finished.
                    configureTransform(tarArchive);
                    tarArchive.finish();
                }
            }
            return optimizedBundle;
        }
    }

    /**
     * Hook with no effect by default.
     */
    protected void configureTransform(ArchiveBuilder archiveBuilder) throws BuildException, InterruptedException, IOException {
    }

    /**
     * Sees each file of the JRE bundle as it is rewritten, e.g. to sign it; null leaves the files as
     * they are.
     */
    protected ArchiveBuilder.EntryProcessor createBundleProcessor() throws BuildException, IOException {
        return null;
    }

    /**
     * Returns no transform by default. A non-null transform forces transformJreBundle to rewrite
     * the bundle.
     */
    protected ArchiveBuilder.Transform initLanguage() throws BuildException, IOException {
        return null;
    }

    /**
     * True only for an incremental test build. Many steps below test it to skip work.
     */
    protected boolean initMediaFileName() {
        return getContext().getBuildOptions().getBuildType() == BuildType.TEST_INSTALLER;
    }

    @Override
    public MediaFileCallable buildInstaller(final File releaseDir, Set<String> perComponentDatFiles, ProgressRange rangeCreateInstaller) throws BuildException, InterruptedException, IOException {
        // Must come first, because createExtraLauncher, reached through writeMediaFiles, formats
        // the uninstaller menu text from this bundle.
        messages = getLanguage().getResourceBundle();

        List<String> compiledLaunchers = new ArrayList<>();
        Map<String, String> processedInstallers = new HashMap<>();

        final Logger logger = getLogger();

        // In a test build no launchers are compiled, and the callable only returns a file named by
        // getFallbackName instead of compressing anything.
        final boolean skipInstaller = initMediaFileName();
        if (skipInstaller) {
            logger.info("Updating installer: ");
        } else {
            compileLaunchers(new ProgressRange(0f, 0.05f, rangeCreateInstaller), compiledLaunchers, processedInstallers);
            logger.info("Creating media file: ");
        }

        logger.setStatus("  ");
        try {
            // Progress inside rangeCreateInstaller runs as follows: launchers take 0–0.05 and
            // media files 0.05–0.15. The callable's data files and archive then take the span from
            // 0.1 to the end.
            writeMediaFiles(new ProgressRange(0.05f, 0.15f, rangeCreateInstaller), compiledLaunchers, processedInstallers);

            initFileCollector(compiledLaunchers, processedInstallers);

            if (!skipInstaller) {
                // Test builds leave the JRE bundle out.
                addJreBundle();
            }

            shrinkRuntime();

            // When Pack200 applies, user.jar at the root is packed into a temporary .pack file,
            // which replaces it as user.jar.pack. If packFileTo returns null, the jar stays.
            if (collectRuntimeEntries(false)) {
                FileTreeNode userJar = getRootFolder().getChild("user.jar");
                File userJarFile = getContext().getMediaSplitter().packFileTo(userJar.getFile(), File.createTempFile("user", ".pack", getOutputDirectory()), getLogger());
                if (userJarFile != null) {
                    userJar.removeFromParent();
                    getRootFolder().addEntry("user.jar.pack", userJarFile);
                }
            }

            final ProgressRange rangeCreateDataFiles;
            final ProgressRange rangeCreateArchive;
            // Uncompressed content gives the data files 0.1–0.9 and the archive 0.9–1.0. Otherwise
            // the split point is 0.5.
            if (isUncompressedContent()) {
                rangeCreateDataFiles = new ProgressRange(0.1f, 0.9f, rangeCreateInstaller);
                rangeCreateArchive = new ProgressRange(0.9f, 1.0f, rangeCreateInstaller);
            } else {
                rangeCreateDataFiles = new ProgressRange(0.1f, 0.5f, rangeCreateInstaller);
                rangeCreateArchive = new ProgressRange(0.5f, 1.0f, rangeCreateInstaller);
            }

            // The data file name is reserved here in the eager phase, together with whether any
            // component set is kept out of the media tree.
            boolean externalJre = needsExternalJre();
            reserveDataFileName(perComponentDatFiles, externalJre);
            // Captures skipInstaller, the progress ranges, releaseDir and the logger. Nothing is
            // compressed until the caller invokes it.
            return () -> {
                File mediaFile;
                if (skipInstaller) {
                    mediaFile = new File(getFallbackName());
                } else {
                    logger.info("Compressing files");
                    // Uses the names collected by writeContentFiles, not the perComponentDatFiles
                    // set that was passed to buildInstaller.
                    Set<String> perComponentDatFiles1 = writeContentFiles(rangeCreateDataFiles);
                    mediaFile = createContentFile(rangeCreateArchive, mediaFiles, perComponentDatFiles1);
                    List<String> extraVmOptions = new ArrayList<>();

                    addExtraFiles(extraVmOptions);
                    // Builds the debug installer in releaseDir from the same tree and entries,
                    // with the extra VM options joined by single spaces.
                    DebugInstallerBuilder.createDebugInstaller(releaseDir, this, mediaFile.getName(), mediaEntries, mediaFiles, StringUtil.join(extraVmOptions, " "));
                }
                return mediaFile;
            };
        } finally {
            // Runs when the eager phase returns or throws, so before the callable runs.
            logger.end();
        }
    }

    @Override
    protected boolean isInstallerBuild() {
        return false;
    }

    /**
     * True as soon as one component set that does not cover all components is kept out of the
     * tree. Under EXTERNAL that is any such set, and under DOWNLOADABLE any fully downloadable
     * one. This is the same test writeContentFiles uses to pass a null tree.
     */
    private boolean needsExternalJre() {
        boolean externalJre = false;
        ContentFilesType distributionMode = getInstallerConfig2().getContentFilesType();
        for (Set<Integer> componentSet : fileCollector.getComponentSets()) {
            if (!FileComponentMapper.containsAllComponents(componentSet, getInstallerConfig2())) {
                if (distributionMode == ContentFilesType.EXTERNAL || (distributionMode == ContentFilesType.DOWNLOADABLE && formatComponentIds(componentSet))) {
                    externalJre = true;
                    break;
                }
            }
        }
        return externalJre;
    }

    protected void addExtraFiles(List<String> extraVmOptions) {
    }

    /**
     * Writes one segment for each component set that does not cover all components, counting them.
     * It then stores dirName and setCount in a temporary properties file, which is added to the
     * tree as stats.properties.
     */
    private Set<String> writeContentFiles(ProgressRange rangeCreateDataFiles) throws IOException, InterruptedException, BuildException {
        Set<String> perComponentDatfiles = new HashSet<>();
        ContentFilesType distributionMode = getInstallerConfig2().getContentFilesType();
        if (isUncompressedContent()) {
            getLogger().info("Applying LZMA compression");
        }
        Properties properties = new Properties();
        String baseName = getMediaFileName();
        int componentIdListCount = 0;
        long totalSize = fileCollector.getSizeExcluding(getInstallerConfig2());
        float currentIndex = 0f;
        for (Set<Integer> componentSet : fileCollector.getComponentSets()) {
            if (!FileComponentMapper.containsAllComponents(componentSet, getInstallerConfig2())) {
                FileTreeNode outputFileTree = this.mediaFiles;
                // Passes a null tree instead of mediaFiles for every set under EXTERNAL and for
                // fully downloadable sets under DOWNLOADABLE.
                if (distributionMode == ContentFilesType.EXTERNAL || (distributionMode == ContentFilesType.DOWNLOADABLE && formatComponentIds(componentSet))) {
                    outputFileTree = null;
                }
                // compileContentSegment returns the updated currentIndex. That value is fed into
                // the next call, together with totalSize and the running segment count.
                currentIndex = compileContentSegment(rangeCreateDataFiles, outputFileTree, perComponentDatfiles, properties,
                        baseName, componentIdListCount, totalSize, currentIndex, componentSet);
                ++componentIdListCount;
            }
        }
        properties.setProperty("dirName", getDataFileName());
        // Sets that cover all components are not counted. For example, three sets of which one
        // covers all components give setCount 2, and a single all-components set gives 0.
        properties.setProperty("setCount", String.valueOf(componentIdListCount));
        File mediaFile = File.createTempFile("stats", ".prop", getOutputDirectory());
        FileOutputStream fis = new FileOutputStream(mediaFile);
        getContext().storeProperties(properties, fis, "install4j content files");
        fis.close();
        mediaFiles.addEntry("stats.properties", mediaFile);
        return perComponentDatfiles;
    }

    // True unless the set contains id 0 or a component that is not downloadable or is excluded
    private boolean formatComponentIds(Set<Integer> componentIds) {
        boolean dataFileUrlSet = true;
        for (int componentId : componentIds) {
            // Id 0 ends the scan with false at once.
            if (componentId == 0) {
                dataFileUrlSet = false;
                break;
            }
            // Each component's string id is parsed to an int for the comparison, so a non-numeric
            // id throws NumberFormatException.
            List excludedIds = getInstallerConfig2().getExcludedBeans();
            for (Component2 component : getContext().getProjectConfig().getFileSettings().getAllEntries()) {
                if (Integer.parseInt(component.getId()) == componentId) {
                    // A matching component that is not downloadable or is excluded clears the
                    // flag, but the scan goes on. An id that matches no component leaves the flag
                    // true, and an empty set returns true.
                    if (!component.getDownloadable() || excludedIds.contains(component.getId())) {
                        dataFileUrlSet = false;
                    }
                }
            }
        }
        return dataFileUrlSet;
    }

    @Override
    public FileTreeNode getRootFolder() {
        return mediaFiles;
    }

    /**
     * Lets subclasses seed the tree first. It adds the uninstaller only for regular installers
     * outside test builds, when the uninstaller application is enabled and not excluded. Then it
     * hands the root to CustomCodeBuilder.addToInstaller.
     */
    private void writeMediaFiles(ProgressRange progressRange, List<String> compiledLaunchers, Map<String, String> processedInstallers) throws IOException, InterruptedException, BuildException {
        FileTreeNode root = getRootFolder();
        prepareMediaFiles(root);

        if (!initMediaFileName() && getContext().getProjectConfig().getMedia().getInstallerType() == InstallerType.REGULAR
                && getProjectConfig().getMedia().findApplicationByType(ApplicationType.UNINSTALL).isEnabled() &&
                !getInstallerConfig2().getExcludedBeans().contains("uninstaller")) {
            createUninstaller(progressRange, compiledLaunchers, processedInstallers);
        }

        new CustomCodeBuilder(false, collectRuntimeEntries(true), getBitness(), this, createMediaBuilder())
                .addToInstaller(root, getFileMap(), getCompiledLaunchers(), getProcessedInstallers(), null);
    }

    /**
     * True only outside test builds when isCustomBuild passes, compression is on, the build is not
     * test-only and the install4j.copy system property is unset. Because isCustomBuild is called
     * here, this can log the Pack200 warning.
     */
    protected boolean collectRuntimeEntries(boolean installer) {
        BuildSettings buildOptions = getContext().getBuildOptions();
        return !initMediaFileName() && isCustomBuild() && !buildOptions.isNoCompression() && !buildOptions.isTestOnly() &&
                System.getProperty("install4j.copy") == null;
    }

    @Override
    public boolean isCustomBuild() {
        if (!getContext().getProjectConfig().getTemplates().isPack200Compression()) {
            return false;
        } else {
            String errorMessage = null;
            String maxJavaVersion = getProjectConfig().getTemplates().getJavaMaxVersion(true);
            // The JRE checks run only when the maximum version is blank or
            // VersionCheck.checkCompatible("14", ...) holds. In that case a missing bundle is
            // always an error, worded by whether the maximum is blank.
            if (maxJavaVersion.trim().isEmpty() || VersionCheck.checkCompatible("14", maxJavaVersion)) {
                ArchiveInputFilter jreBundle = getJreBundle();
                if (jreBundle == null) {
                    if (maxJavaVersion.trim().isEmpty()) {
                        errorMessage = "Pack200 can only be used with a maximum Java version of 13 or below";
                    } else {
                        errorMessage = "Cannot use Pack200 because the maximum Java version is larger than 13";
                    }
                } else if (VersionCheck.checkCompatible("14", jreBundle.getJavaVersion())) {
                    errorMessage = "Cannot use Pack200 because the bundled Java version is larger than 13";
                }
            }

            // The media splitter's configuration error is consulted only when the version checks
            // raised none.
            if (errorMessage == null) {
                errorMessage = getContext().getMediaSplitter().getConfigurationError();
            }

            if (errorMessage != null) {
                // Warns once per compiler instance, and later calls return false silently.
                if (!pack200Warned) {
                    pack200Warned = true;
                    getLogger().warning(errorMessage, "pack200NotUsed");
                }
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Adds the uninstaller to getCompiledLaunchers before compiling it into the lists the caller
     * passed in, then adds its launcher file.
     */
    protected void createUninstaller(ProgressRange progressRange, final List<String> compiledLaunchers, final Map<String, String> processedInstallers) throws BuildException, InterruptedException, IOException {
        runWithUninstaller(uninstaller -> {
            getCompiledLaunchers().add(uninstaller);
            prepareLauncher(uninstaller);
            compileLauncher(uninstaller, progressRange, compiledLaunchers, processedInstallers);

            addCustomLauncherFile(uninstaller);
        });
    }

    /**
     * Does nothing when createExtraLauncher returns null. JRE search paths are added before the
     * action, and the temporary entry is removed in finally even if the action throws. Unchecked
     * rethrows checked exceptions from the CheckedConsumer.
     */
    protected final void runWithUninstaller(CheckedConsumer<Launcher2> runnable) throws IOException, BuildException, InterruptedException {
        Launcher2 uninstaller = createExtraLauncher();
        if (uninstaller != null) {
            uninstaller.setSkipValidation(true);
            boolean foundTempJre = addJreSearchPaths(uninstaller);
            try {
                Unchecked.consumer(runnable, Unchecked.RETHROW_ALL).accept(uninstaller);
            } finally {
                removeTempJreEntry(uninstaller, foundTempJre);
            }
        }
    }

    // Replaces path and list separators with spaces
    protected static String sanitizeFileName(String name) {
        // For example, "A/B:C;D" becomes "A B C D".
        return name.replace('/', ' ').replace('\\', ' ').replace(':', ' ').replace(';', ' ');
    }

    /**
     * Builds the uninstaller launcher from the project's UNINSTALL application. The menu text is
     * the UninstallerMenuEntry message formatted with the sanitized short name.
     */
    @Override
    public Launcher2 createExtraLauncher() throws IOException {
        ApplicationConfig uninstallerConfig = getProjectConfig().getMedia().findApplicationByType(ApplicationType.UNINSTALL);
        UninstallerApplication uninstallerApplication = (UninstallerApplication) uninstallerConfig.getOrInstantiateBean();
        String title = getContext().getProjectConfig().getTemplates().getShortName(true);
        String linkText = Messages.format(messages.getString("UninstallerMenuEntry"), sanitizeFileName(title));
        Launcher2 uninstaller = createLauncherConfig(uninstallerConfig, uninstallerApplication, "com.install4j.runtime.installer.Uninstaller", linkText, UNINSTALL_ICONS, UNINSTALL_ICON_MAC, UNINSTALL_ICON);
        uninstaller.setMenuName(linkText);

        LauncherConfigBase launcherConfig = uninstaller.getExecutableSettings();
        ExecutableConfig executableConfig = launcherConfig.getExecutableConfig();
        // Turns working directory switching on with "..". Single-instance defaults to true unless
        // the installerSingleInstance property says otherwise.
        executableConfig.setChangeWorkingDirectory(true);
        executableConfig.setWorkingDirectory("..");
        executableConfig.setSingleInstance(getContext().getBooleanProperty("installerSingleInstance", true));
        launcherConfig.getJavaConfig().setArguments(uninstallerApplication.getArguments().trim());
        return uninstaller;
    }

    protected void prepareMediaFiles(FileTreeNode root) throws IOException {
    }

    /**
     * Builds the VM parameters from the INSTALL application bean, this media file's config and the
     * launcher's own VM options. The default language flag is added only when
     * createDefaultLanguages is empty.
     */
    protected final void setInstallerArguments(JavaLauncherConfig javaLauncherConfig) {
        StringBuilder vmParameters = new StringBuilder();
        InstallerApplication precreatedJre = loadPreCreatedJre();
        appendVmOptions(precreatedJre, getInstallerConfig2(), vmParameters, javaLauncherConfig.getVmOptions());

        LanguageSettings languageSettings = getProjectConfig().getTemplates().getLanguageSettings();
        if (languageSettings.createDefaultLanguages().isEmpty()) {
            vmParameters.append(getDefaultLanguageArgs());
        }
        javaLauncherConfig.setVmParameters(vmParameters.toString());
    }

    protected InstallerApplication loadPreCreatedJre() {
        return (InstallerApplication) getProjectConfig().getMedia().findApplicationByType(ApplicationType.INSTALL).getOrInstantiateBean();
    }

    /**
     * English adds nothing. For example, id "de" gives " -Dinstall4j.defaultLanguage=de", and the
     * leading space lets it be appended straight onto other parameters.
     */
    protected String getDefaultLanguageArgs() {
        String languageId = getLanguage().getLanguageId();
        if (languageId.equals("en")) {
            return "";
        }
        return " -Dinstall4j.defaultLanguage=" + languageId;
    }

    protected ResourceBundle getMessages() {
        return messages;
    }

    public InstallerMediaBase getInstallerConfig2() {
        // Calls super.getProject, so it does not recurse into the getProject override below.
        return (InstallerMediaBase) super.getProject();
    }

    /**
     * The media file's settings as its platform's compiler reads them.
     */
    public PlatformMediaConfig getPlatformMediaConfig() {
        return getInstallerConfig2();
    }

    /**
     * Whether the binaries of the JRE bundle get launch constraints when they are signed for
     * macOS (the macRestrictJre property); external tells whether the JRE is kept apart from the
     * installer.
     */
    protected boolean isRestrictJre(boolean external) {
        return getContext().getBooleanProperty("macRestrictJre", false);
    }

    @Override
    public boolean hasLauncherOptions() {
        // Besides the base class condition, only DOWNLOADABLE media files report launcher options.
        return super.hasLauncherOptions() && getInstallerConfig2().getContentFilesType() == ContentFilesType.DOWNLOADABLE;
    }

    @Override
    public boolean matchesLauncherOptions(Component2 component) {
        // Components excluded from this media file never match.
        return super.matchesLauncherOptions(component) && !getInstallerConfig2().getExcludedBeans().contains(component.getId());
    }

    @Override
    public void resolveJreBundle(boolean throwIfNotDefined) throws BuildException {
        // In a test build the strict resolution (throwIfNotDefined true) is skipped, while the
        // lenient one still runs.
        if (!initMediaFileName() || !throwIfNotDefined) {
            super.resolveJreBundle(throwIfNotDefined);
        }
    }

    @Override
    protected boolean allowsJdkProvider() {
        // JDK providers are allowed only in test builds.
        return initMediaFileName();
    }

    /**
     * Describes the installer launcher: named after the media file, in INSTALLER mode, with icon
     * install4j.ico and the Installer main class. Its class path holds i4jruntime.jar, which does
     * not fail on error, and a user directory under the launcher temp directory.
     */
    protected LauncherConfig createInstallerConfig() {
        LauncherConfig launcherConfig = new LauncherConfig(getProjectConfig().getVariables());
        ExecutableConfig executableConfig = launcherConfig.getLauncherEntry();
        executableConfig.setName(getMediaFileName());
        executableConfig.setSingleInstance(getContext().getBooleanProperty("installerSingleInstance", true));
        executableConfig.setExecutableMode(ExecutableMode.INSTALLER);
        executableConfig.setIconSet(true);
        executableConfig.setIconFile("install4j.ico");
        JavaLauncherConfig javaLauncherConfig = launcherConfig.getJavaLauncherConfig();
        javaLauncherConfig.setMainClass(INSTALLER_CLASS_NAME);
        Archive installerEntry = new Archive(launcherConfig);
        installerEntry.setLocation("i4jruntime.jar");
        installerEntry.setFailOnError(false);
        javaLauncherConfig.getClassPath().getExpandedEntries(false).add(installerEntry);
        ClassPathList.Directory userDirectory = new ClassPathList.Directory(launcherConfig);
        userDirectory.setLocation("${launcher:sys.launcherTempDirectory}/user");
        javaLauncherConfig.getClassPath().getExpandedEntries(false).add(userDirectory);
        return launcherConfig;
    }

    @Override
    public InstallerConfigBase getProject() {
        return getInstallerConfig2();
    }
}
