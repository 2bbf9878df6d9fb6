/*
 * Builds a macOS installer disk image around an installer app bundle. createContentFile creates an
 * installer launcher in code and builds the bundle tree from it. It signs the jar files in the
 * payload, and the whole bundle when a key or ad-hoc signing applies. It then writes bundle and
 * payload into an ISO, gzip tar or DMG writer chosen from the context's installer type, computing
 * SHA-256 and optionally MD5 digests as bytes are written. The bundle icon comes from
 * shouldCreateExecutable, which tries a custom icns file, then custom images merged into a
 * generated icns, then a default from the resource directory. Fields shared across calls include
 * signingEnabled (set in buildInstaller), digest and installerPath (set late in createContentFile)
 * and the excluded files read by createContentFilter.
 */
package com.install4j.compiler.macos;

import com.welneria.internal.io.FileUtil;
import com.welneria.internal.util.ProgressRange;
import com.install4j.ArchiveInputFilter;
import com.install4j.Install4JApplication;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.ArchiveOptions;
import com.install4j.archive.diskimage.compression.Compression;
import com.install4j.archive.diskimage.dmg.DmgBuilder;
import com.install4j.archive.diskimage.iso.IsoBuilder;
import com.install4j.archive.tar.TarArchive;
import com.install4j.codesign.CodeSigner2;
import com.install4j.codesign.SigningKeyHolder;
import com.install4j.launcher2.BuildException;
import com.install4j.launcher2.LauncherFiles;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.JavaLauncherConfig;
import com.install4j.dsl.annotations.LauncherConfigBase;
import com.install4j.compiler.MediaFileCallable;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaCompiler2;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.build.FileEntryRule;
import com.install4j.compiler.build.FileModeRule;
import com.install4j.compiler.build.FileTreeWriter;
import com.install4j.compiler.build.ExecutableHelper;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.compiler.build.IconFileResolver;
import com.install4j.compiler.build.LauncherGenerator;
import com.install4j.config.Install4JApplicationConfig;
import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.application.ApplicationType;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.InstallerMediaBase;
import com.install4j.config.macos.ArchiveType;
import com.install4j.config.macos.MacosArchitecture;
import com.install4j.config.macos.MacosCommonConfig;
import com.install4j.config.macos.MacosDmgMediaBase;
import com.install4j.runtime.beans.applications.InstallerApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractMacDmgCompiler extends MediaCompiler2 implements MacCompilerContext {
    /**
     * Default icon looked up in the "macos" folder of the application's resource directory.
     */
    private static final String INSTALLER_ICON_NAME = "install.icns";
    /**
     * File name of the icns generated in the output directory from custom icon images.
     */
    private static final String CUSTOM_ICON_NAME = "custom_installer.icns";

    /**
     * One-time guard so only the first GUI launcher copies localized resources.
     */
    private boolean guiRegistered = false;
    private final Set<File> excludedFiles = new HashSet<>();
    /**
     * Set at the end of createContentFile from the bundle builder; getProductName returns null
     * until then.
     */
    private String installerPath;
    private boolean signingEnabled = true;

    /**
     * An empty prefix here, where the tar-based compiler uses its jre.bundle prefix.
     */
    protected final MacBundleHelper bundleHelper = new MacBundleHelper(this, "");

    /**
     * Receives the bundle's package path once the installer is signed; stays null when no signing
     * happened, and getProductId returns it.
     */
    private String digest;

    protected AbstractMacDmgCompiler(MacosDmgMediaBase mediaConfig, MediaBuilder mediaBuilder) {
        super(mediaConfig, mediaBuilder);
    }

    public MacosDmgMediaBase getMediaConfig() {
        return (MacosDmgMediaBase)super.getInstallerConfig2();
    }

    @Override
    public boolean isCompressed() {
        // True only when signing is enabled for this build and the media config reports support
        // for the current context.
        return signingEnabled && getMediaConfig().isSupportedBy(getContext());
    }

    @Override
    public String getProductName() {
        return installerPath;
    }

    @Nullable
    @Override
    public String getProductId() {
        return digest;
    }

    @Override
    protected void addBundleFile(File file) throws IOException, BuildException {
        bundleHelper.addFile(file);
    }

    protected void addExcludedFile(@NotNull File file) {
        excludedFiles.add(FileUtil.getCanonicalFile(file));
    }

    @Override
    protected void prepareLauncher(Launcher2 launcher) throws IOException {
        if (launcher.getExecutableSettings().getExecutableConfig().getMode() == ExecutableMode.GUI && !guiRegistered) {
            guiRegistered = true;
            // Resources land in the ".install4j" directory of the root folder, created if absent.
            MacOsBundleBuilder.copyLocalizedResources(getRootFolder().getOrCreateDirectory(".install4j"), getProjectConfig().getTemplates().getLanguageSettings(), getContext().hasCustomActions(), getOutputDirectory());
        }
    }

    @Override
    public MediaFileCallable buildInstaller(File buildDir, Set<String> precompiledFiles, ProgressRange progressRange)
            throws BuildException, InterruptedException, IOException {
        // Set before delegating so that isCompressed reflects this build's notarization state.
        signingEnabled = MacosCompiler.isNotarizationPrepared(getContext());
        return super.buildInstaller(buildDir, precompiledFiles, progressRange);
    }

    @Override
    protected File createContentFile(ProgressRange progressRange, FileTreeNode rootNode, Set<String> extraFilePaths) throws InterruptedException, IOException, BuildException {
        MacosDmgMediaBase dmgConfig = getMediaConfig();
        // A separate root for the app bundle; the payload in rootNode is written later under the
        // bundle's resources path.
        FileTreeNode appPackage = FileTreeNode.createRoot(this);

        Launcher2 launcher = createLauncherConfig();
        ExecutableConfig executableSettings = launcher.getExecutableSettings().getExecutableConfig();
        ArchiveInputFilter jreInputFilter = getJreBundle();
        // The JRE bundle is inspected only when one is configured.
        if (jreInputFilter != null) {
            inspectJreBundle(jreInputFilter.getFile(), executableSettings);
        }
        // Variables in the installer name are expanded against the project config before use as
        // the executable name.
        String executableName = expandVariables(dmgConfig.getInstallerName(true), getProjectConfig());
        String bundleName = dmgConfig.resolveInstallerName(true, false);
        MacOsBundleBuilder bundleBuilder = new MacOsBundleBuilder(executableName, bundleName, MacOsBundleBuilder.BundleType.INSTALLER, launcher, this, ExecutableRole.INSTALLER);
        // May be null; the signing step below and the DMG signer both depend on it.
        SigningKeyHolder signingKey = getContext().notarize(getMediaConfig(), getLogger());
        bundleBuilder.setSuppressProgressDialog(loadPreCreatedJre().isSuppressProgressDialog());
        bundleBuilder.create(appPackage, rootNode);
        // The runtime jar joins the payload so it ends up under the bundle's resources path.
        rootNode.addEntry("i4jruntime.jar", getRuntimeJarFile());
        // Modes as in the other archives: 0755 for directories and Contents/MacOS, else the node's
        // own mode or 0644.
        FileEntryRule executableMode = new FileModeRule(null, null, Collections.emptySet());

        // Names exempt from jar signing: "install4j" plus the file name of each macOS library
        // file.
        Set<String> runtimeFileNames = new HashSet<>();
        runtimeFileNames.add("install4j");
        runtimeFileNames.addAll(MacosCompiler.getMacLibraryFiles().stream().map(File::getName).toList());
        // Excludes the bundle's own executable, compared by canonical file.
        Predicate launcherExcludeFilter = MacosCompiler.createExcludedFileFilter(getContext(), null, Collections.singleton(FileUtil.getCanonicalFile(bundleBuilder.getExecutableFile())));
        Predicate includeFilter = MacosCompiler.createIncludedFileFilter(getContext(), null);
        // sign jar files in the bundle, skipping the launcher and the runtime files
        ArchiveBuilder.EntryProcessor signingProcessor = MacosCompiler.signBinaries(this,
                entry -> includeFilter.test(entry) && MacosCompiler.matchesFileFilter(getContext(), null, List.of("*.jar"), entry),
                entry -> launcherExcludeFilter.test(entry) || runtimeFileNames.contains(entry.getName()));
        // When signBinaries returns null, the tree walk is skipped and no payload entry is
        // processed.
        if (signingProcessor != null) {
            FileTreeWriter.processTree(signingProcessor, executableMode, rootNode);
        }

        // The bundle is signed with the key when one exists, or ad hoc when the context enables
        // ad-hoc signing; the log line adds " (adhoc)" in the latter case.
        if (signingKey != null || MacosCompiler.isAdhocSigning(getContext())) {
            getLogger().info("Signing installer" + (signingKey == null ? " (adhoc)" : ""));
            CodeSigner2 signedFiles = MacosCompiler.createFileSigner(bundleBuilder);
            // The payload is registered as a resource under "Resources/app" with scope BOTH before
            // the package is built.
            signedFiles.addResource(rootNode, "Resources/app", CodeSigner2.SignatureScope.BOTH);
            bundleBuilder.buildPackage(signingKey, signedFiles, false);
            digest = bundleBuilder.getPackagePath();
        }

        // "iso" and "tgz" select their writers; any other value produces a DMG.
        String archiveFormat = MacosCompiler.getInstallerType(getContext());
        boolean tgz = archiveFormat.equals("tgz");
        // The name is the media file name plus ".tgz" for tgz and ".dmg" otherwise.
        File file = new File(getOutputDirectory(), getMediaFileName() + (tgz ? ".tgz" : ".dmg"));
        // SHA-256 is fed only when SHA-256 sums are enabled; when MD5 sums are enabled, an outer
        // MD5 stream sees the same bytes first.
        DigestOutputStream stream = new DigestOutputStream(new BufferedOutputStream(new FileOutputStream(file)), sha256Digest);
        stream.on(getContext().isSha256SumsEnabled());
        if (getContext().isMd5SumsEnabled()) {
            stream = new DigestOutputStream(stream, md5Digest);
        }
        Install4JApplicationConfig generalSettings = getProjectConfig().getTemplates();
        ArchiveBuilder archiveBuilder;
        if (archiveFormat.equals("iso")) {
            archiveBuilder = new IsoBuilder(stream, generalSettings.getShortName(true), progressRange, getContext(), getLogger());
        } else if (tgz) {
            archiveBuilder = new TarArchive(new GZIPOutputStream(stream), progressRange, getContext(), getLogger(), false);
        } else {
            // The build option to skip compression overrides the media config; the warning is
            // logged only when the config had asked for compression.
            boolean disableCompression = getContext().getBuildOptions().isNoCompression();
            if (disableCompression && dmgConfig.isCompressDmg()) {
                getLogger().warning("DMG compression has been disabled.", "dmgCompressionDisabled");
            }
            // ZLIB is used only when the config asks for compression and the build option does not
            // disable it; the DMG signer may be null when no key exists.
            archiveBuilder = new DmgBuilder(stream, dmgConfig.getVolumeName(true), MacosCompiler.getVolumeId((MacCompilerContext)this), MacosCompiler.usePartitionMap(getContext()),
                    !disableCompression && dmgConfig.isCompressDmg() ? Compression.ZLIB : Compression.NONE, progressRange, getContext(), getLogger(),
                    MacosCompiler.createDmgSigner(signingKey, getMediaFileName(), this));
        }
        // No per-entry processor: signing was applied to the trees above, so entries are written
        // as they are.
        archiveBuilder.setEntryProcessor(null);
        getContext().setBuildFileTimes(archiveBuilder);
        // Write order: the app bundle at the archive root, then an explicit directory entry for
        // the resources path, then the payload beneath it, then the top-level files, and finally
        // finish.
        FileTreeWriter.writeTree(archiveBuilder, appPackage, "", true, executableMode, getContext(), '/', getOutputDirectory(), false);
        archiveBuilder.addEntry(new ArchiveEntry2(bundleBuilder.getAppResourcesPath() + "/", FileModeRule.executableMode, getOutputDirectory()));
        FileTreeWriter.writeTree(archiveBuilder, rootNode, bundleBuilder.getAppResourcesPath() + "/", true, executableMode, getContext(), '/', getOutputDirectory(), false);
        // Top-level files are added with true here, and the archive type passed is TGZ or DMG to
        // match the writer.
        MacosCompiler.addTopLevelFiles(dmgConfig.getTopLevelFiles(), this, archiveBuilder, tgz ? ArchiveType.TGZ : ArchiveType.DMG, true);
        archiveBuilder.finish();
        // Set only after the archive is finished, so a failure earlier leaves getProductName
        // unchanged.
        installerPath = bundleBuilder.getBundleIdentifier2();
        return file;
    }

    private Launcher2 createLauncherConfig() throws IOException {
        // Builds an installer launcher in code: the working directory is "." with changing
        // enabled, and the main class is the installer.
        Launcher2 launcher = new Launcher2(getProjectConfig());
        LauncherConfigBase launcherSettings = launcher.getExecutableSettings();
        ExecutableConfig executableSettings = launcherSettings.getExecutableConfig();
        executableSettings.setChangeWorkingDirectory(true);
        executableSettings.setWorkingDirectory(".");
        JavaLauncherConfig javaConfig = launcherSettings.getJavaConfig();
        javaConfig.setMainClass("com.install4j.runtime.installer.Installer");
        ExecutableHelper.applyExternalRoots(getProjectConfig(), launcherSettings);
        // Arguments from the pre-created JRE are set first; setInstallerArguments is applied after
        // them.
        javaConfig.setArguments(loadPreCreatedJre().getArguments());
        setInstallerArguments(javaConfig);
        ApplicationConfig installerApp = getProjectConfig().getMedia().findApplicationByType(ApplicationType.INSTALL);
        launcher.setInstallerApplication(installerApp);
        String splashImage = launcherSettings.getSplashScreenConfig().getBitmapFile(true);
        // The splash screen is shown only when a non-empty bitmap file is configured.
        if (splashImage != null && !splashImage.isEmpty()) {
            launcherSettings.getSplashScreenConfig().setShow(true);
        }
        // The icon path comes from shouldCreateExecutable, which may generate a file in the output
        // directory.
        launcher.setIcnsFile(shouldCreateExecutable(installerApp).getAbsolutePath());
        executableSettings.setExecutableMode(ExecutableMode.INSTALLER);
        return launcher;
    }

    @NotNull
    private File shouldCreateExecutable(ApplicationConfig application) throws IOException {
        // Resolves the icon file for the installer bundle.
        InstallerApplication installerApplication = (InstallerApplication) application.getOrInstantiateBean();
        File resourceDir = Install4JApplication.getInstance().getResourceDir();

        if (installerApplication.isUseCustomIcon()) {
            // A non-blank custom icns file wins over custom image files.
            if (!application.getCustomIcnsFile(true).trim().isEmpty()) {
                return LauncherFiles.resolveFile(application.getCustomIcnsFile(true), application);
            }
            // Otherwise the custom image files are merged into one generated icns in the output
            // directory.
            List files = IconFileResolver.resolve(installerApplication.getCustomIconImageFiles(), application);
            if (!files.isEmpty()) {
                File installerIconFile = new File(getOutputDirectory(), CUSTOM_ICON_NAME);
                MacosCompiler.addIconImages(installerIconFile, files, this);
                return installerIconFile;
            }

            // With a custom icon requested but no images found, a warning is logged and the
            // default icon is used.
            MacosCompiler.warnNoIconImages(this);
        }
        return new File(new File(resourceDir, "macos"), INSTALLER_ICON_NAME);
    }

    @Override
    protected ArchiveBuilder.EntryProcessor createBundleProcessor() throws BuildException, IOException {
        return bundleHelper.createEntryProcessor();
    }

    @Override
    protected ArchiveOptions.PostProcessor createPostProcessor() {
        return bundleHelper.createPostProcessor();
    }

    @Override
    protected ArchiveOptions.EntryFilter createJreFilter(ArchiveInputFilter archiveInputFilter) throws BuildException {
        return bundleHelper.wrapJreFilter(super.createJreFilter(archiveInputFilter));
    }

    @Override
    protected void configureTransform(ArchiveBuilder archiveBuilder) throws BuildException, InterruptedException, IOException {
        // Finishes the helper's bundle with an empty JRE directory.
        bundleHelper.finish(archiveBuilder, "");
    }

    @Override
    protected ArchiveBuilder.EntryProcessor createContentFilter() throws BuildException {
        // Include and exclude filters are evaluated relative to "", and excludedFiles is read at
        // each call.
        return MacosCompiler.signBinaries(this, MacosCompiler.createIncludedFileFilter(getContext(), ""), MacosCompiler.createExcludedFileFilter(getContext(), "", excludedFiles));
    }

    @Override
    public String getTypeName() {
        return "macos";
    }

    @Override
    protected String getFallbackName() {
        // The fallback name always ends in ".dmg", whatever installer type the context selects.
        return getMediaFileName()+".dmg";
    }

    @Override
    protected void prepareMediaFiles(FileTreeNode rootNode) throws IOException {
        // The macOS root and each library file join the payload root under their own file names
        // before the base class adds its files.
        File macosRoot = MacosCompiler.getMacosRoot();
        rootNode.addEntry(macosRoot.getName(), macosRoot);
        for (File file : MacosCompiler.getMacLibraryFiles()) {
            rootNode.addEntry(file.getName(), file);
        }
        super.prepareMediaFiles(rootNode);
    }

    @Override
    protected boolean isRestrictJre(boolean external) {
        // Restricts the JRE only for an external JRE, and then only when the base class agrees for
        // the external case.
        return external && super.isRestrictJre(true);
    }

    /**
     * Configures an uninstaller launcher: console mode, named "uninstall", placed in ".install4j",
     * with a working directory two levels up and Unix mode 755.
     */
    protected final void appendLauncherProperties(Launcher2 launcher) {
        ExecutableConfig executableSettings = launcher.getExecutableSettings().getExecutableConfig();
        executableSettings.setWorkingDirectory("../..");
        executableSettings.setName("uninstall");
        executableSettings.setExecutableDir(".install4j");
        executableSettings.setExecutableMode(ExecutableMode.CONSOLE);

        launcher.setUnixMode("755");
    }

    @Override
    protected void prepareLaunchers(List<Launcher2> launcherConfigs) throws IOException, BuildException {
        customLauncherFiles = new LauncherGenerator(this, launcherConfigs);
    }

    @NotNull
    @Override
    public String getInstallerName() {
        return getBundleConfig().getBinaryName();
    }

    @NotNull
    @Override
    public MacosArchitecture getBundleConfig() {
        return MacosCompiler.getArchitecture(this);
    }

    @NotNull
    @Override
    public MediaSetCompiler getCompilerConfig() {
        return this;
    }

    @Override
    public InstallerMediaBase getInstallerConfig2() {
        return getMediaConfig();
    }

    @Override
    public InstallerConfigBase getProject() {
        return getMediaConfig();
    }

    @Override
    public MacosCommonConfig getInstallerConfig() {
        return getMediaConfig();
    }
}
