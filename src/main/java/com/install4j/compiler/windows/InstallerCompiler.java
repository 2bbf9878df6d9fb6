/*
 * Compiles a Windows installer media file. It assembles the installer executable from a launcher
 * definition, can wrap that executable in a signed MSI, and supplies Windows-specific answers to
 * the shared media compiler base class: path separators, executable names, bitness and execution
 * levels. prepareMediaFiles fills resourceNode with the installer icon, and createContentFile
 * later reads it. createContentFile configures the executable, gathers the files to append or
 * embed, and builds and signs the executable. It then passes the result to createMsi when MSI
 * output is on, and finally runs it through the checksum digests. The MSI product code is computed
 * once per compiler instance and then reused.
 */
package com.install4j.compiler.windows;

import com.welneria.internal.io.FileUtil;
import com.welneria.internal.util.ProgressRange;
import com.exe4j.runtime.util.NullOutputStream;
import com.install4j.Install4JApplication;
import com.install4j.ArchiveInputFilter;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.b.b.classpath.Language;
import com.install4j.codesigning.NullSigner;
import com.install4j.codesigning.OleSigner;
import com.install4j.launcher.Logger;
import com.install4j.launcher.config.FileList;
import com.install4j.launcher2.BuildException;
import com.install4j.launcher2.LauncherFiles;
import com.install4j.dsl.annotations.DpiAwareness;
import com.install4j.dsl.annotations.ExecutableArchitecture;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.dsl.annotations.ExecutionLevel;
import com.install4j.dsl.annotations.JavaLauncherConfig;
import com.install4j.compiler.MediaFileCallable;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaCompiler2;
import com.install4j.compiler.build.ExecutableHelper;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.compiler.build.IconFileResolver;
import com.install4j.compiler.build.SigningPlatform;
import com.install4j.compiler.params.ParamsFileBuilder;
import com.install4j.compiler.params.WindowsParamsFileBuilder;
import com.install4j.compiler.windows.icon.IcoWriter;
import com.install4j.config.InstallerType;
import com.install4j.config.LauncherConfig;
import com.install4j.config.ProjectConfig;
import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.application.ApplicationType;
import com.install4j.config.distribution.FileEntry;
import com.install4j.config.distribution.OverwriteMode;
import com.install4j.config.distribution.UninstallMode;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.InstallerMediaBase;
import com.install4j.config.media.PlatformMediaConfig;
import com.install4j.config.media.WindowsInstallerMedia;
import com.install4j.msi.MsiBuilder;
import com.install4j.msi.MsiUtil;
import com.install4j.runtime.beans.applications.Application;
import com.install4j.runtime.beans.applications.ApplicationWithPath;
import com.install4j.runtime.beans.applications.InstallerApplication;
import com.install4j.runtime.installer.config.Bitness;
import com.install4j.security.CertificateChain;
import com.install4j.security.Pkcs11Exception;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class InstallerCompiler extends MediaCompiler2 {
    private static final long MAX_EXE_SIZE = 4294967295L;
    private static final String ICON_FILE_NAME = "install4j.ico";
    /**
     * The only message keys that filterMessages keeps for each MSI language.
     */
    private static final Set<Integer> LANGUAGE_IDS = new HashSet<Integer>(Arrays.asList(20007, 20013));
    /**
     * Set lazily by getProductCode. An empty string marks non-MSI media, and null means it has not
     * been computed yet.
     */
    private String productCode;
    /**
     * Holds files the installer executable is made from but that are not part of the media, like
     * installer.ico.
     */
    private final FileTreeNode resourceNode = FileTreeNode.createRoot(this);

    /**
     * The media config is handed to the base class, and getWindowsMedia casts it back on each
     * access.
     */
    public InstallerCompiler(WindowsInstallerMedia windowsInstallerMedia, MediaBuilder mediaBuilder) {
        super(windowsInstallerMedia, mediaBuilder);
    }

    @Override
    protected ParamsFileBuilder createMediaBuilder() throws BuildException {
        return new WindowsParamsFileBuilder(this);
    }

    @Override
    protected void compileLauncher(Launcher2 launcher2, ProgressRange progressRange, List<String> opportunisticFiles, Map<String, String> bundledFileMap) throws BuildException, InterruptedException, IOException {
        // Launcher building is delegated together with this compiler and the Windows media, so the
        // builder can read the architecture and the context from them.
        WindowsInstallerBuilder.buildLauncher(launcher2, progressRange, this, this.getWindowsMedia(), opportunisticFiles);
    }

    @Override
    public String getTypeName() {
        // The type name depends only on the media's architecture, so two media with the same
        // architecture report the same name.
        return WindowsInstallerBuilder.getPlatformName(this.getWindowsMedia().getArchitecture());
    }

    public WindowsInstallerMedia getWindowsMedia() {
        return (WindowsInstallerMedia)super.getInstallerConfig2();
    }

    @Override
    protected String getFallbackName() {
        // Used when no explicit name applies. For a media file name "setup" this gives
        // "setup.exe".
        return this.getMediaFileName() + ".exe";
    }

    @Override
    public MediaFileCallable buildInstaller(File fileSpecs, Set<String> fileName, ProgressRange installerFile) throws BuildException, InterruptedException, IOException {
        // For MSI media this only logs a progress line before delegating. The message gains " (On
        // Heap)" when the msiOnHeap property is true.
        if (this.isMsi()) {
            String bitnessKey;
             bitnessKey = "Creating MSI";
            if (this.isMsiOnHeap()) {
                bitnessKey = bitnessKey + " (On Heap)";
            }
            this.getLogger().info(bitnessKey);
        }
        return super.buildInstaller(fileSpecs, fileName, installerFile);
    }

    @Override
    protected File createContentFile(ProgressRange progressRange, FileTreeNode specificLauncher, Set<String> bitnessKey) throws InterruptedException, IOException, BuildException {
        // Builds the whole installer executable and returns the final file. That file is the .exe,
        // or the .msi when MSI output is on. The bitnessKey set holds tree paths whose files are
        // embedded rather than appended.
        LauncherConfig launcherDefinition = this.createInstallerConfig();
        ExecutableConfig executableSettings = launcherDefinition.getExecutableConfig();
        ArchiveInputFilter jreBundle = this.getJreBundle();
        // Bundle checks run first, so a JRE bundle with the wrong architecture stops the build
        // before any file work happens.
        if (jreBundle != null) {
            inspectJreBundle(jreBundle.getFile(), executableSettings);
            this.checkJreBundleArchitecture(jreBundle);
        }
        InstallerApplication installerApplication = this.loadPreCreatedJre();
        // Stderr redirection is switched on only when the installer application asks for a log.
        // The log path can still be overridden by the installerStderr extension variable.
        if (installerApplication.isCreateStderrLog()) {
            executableSettings.setRedirectStderr(true);
            executableSettings.setStderrFile(this.getContext().getExtensionVariable("installerStderr", expandVariables(installerApplication.getStderrLog(), this.getProjectConfig())));
        }
        executableSettings.setLauncherIcon(this.getWindowsMedia().getArchitecture());
        // DPI awareness defaults to JAVA9_PLUS unless the dpiAware property maps to another value.
        executableSettings.setDpiAware(this.getContext().getEnumProperty("dpiAware", DpiAwareness.JAVA9_PLUS, DpiAwareness::fromXmlValue));
        // An installerExecutionLevel extension variable overrides the level already in the
        // settings. See resolveExecutionLevel for the fallbacks.
        executableSettings.setExecutionLevel(this.resolveExecutionLevel(executableSettings.getExecutionLevel(), "installerExecutionLevel"));
        WindowsInstallerBuilder.applyVersionInfo(this.getProjectConfig(), executableSettings, installerApplication);
        launcherDefinition.getLauncher().setName(this.getProjectConfig().getTemplates().getName(true));
        FileList packagedFiles = launcherDefinition.getFileList();
        List<FileList.Entry> files = packagedFiles.getAppendedFiles();
        List<FileList.Entry> optionalFiles = packagedFiles.getEmbeddedFiles();
        // Only the top level of the tree is walked. A directory contributes just its direct
        // children, so deeper nesting is not reached here. Entry names use backslashes, e.g.
        // "lib\\a.jar".
        for (FileTreeNode node : specificLauncher.getChildren()) {
            if (node.isDirectory()) {
                for (FileTreeNode child : node.getChildren()) {
                    // A missing source file is skipped with a warning instead of failing the
                    // build, so the executable is built without it.
                    if (child.getFile() != null && child.getFile().exists()) {
                        files.add(new FileList.Entry(child.getFile(), child.getPath('\\')));
                        continue;
                    }
                    this.getLogger().warning("Did not find runtime file " + child.getPath() + " with source file " + child.getFile(),
                            "runtimeFileNotFound");
                }
                continue;
            }
            FileList.Entry entry = new FileList.Entry(node.getFile(), node.getPath('\\'));
            // Membership is tested with getPath(), while the entry name uses getPath('\\'). So
            // bitnessKey must hold paths in the getPath() form for a file to be embedded.
            if (bitnessKey.contains(node.getPath())) {
                optionalFiles.add(entry);
                continue;
            }
            files.add(entry);
        }
        JavaLauncherConfig javaSettings = launcherDefinition.getJavaLauncherConfig();
        this.setInstallerArguments(javaSettings);
        javaSettings.setArguments(installerApplication.getArguments());
        File installerJar = this.getRuntimeJarFile();
        // Packing is tried only when collectRuntimeEntries(false) is true. If packFileTo returns
        // null, the unpacked jar is kept.
        if (this.collectRuntimeEntries(false)) {
            File packedFile = this.getContext().getMediaSplitter().packFileTo(installerJar, new File(installerJar.getAbsolutePath() + ".pack"), this.getLogger());
            if (packedFile != null) {
                installerJar = packedFile;
            }
        }
        // The runtime jar is appended after every tree entry, so it always comes last in the
        // appended list.
        files.add(new FileList.Entry(installerJar, installerJar.getName()));
        ExecutableHelper.applyExternalRoots(this.getProjectConfig(), launcherDefinition);
        ProgressRange msiProgressRange = null;
        Logger logger = this.getLogger();
        // With no progress range, the plain logger is used and no progress is reported.
        // msiProgressRange then stays null for createMsi.
        if (progressRange != null) {
            ProgressRange executableProgressRange = progressRange;
            if (this.isMsi()) {
                // the executable takes the first part of the progress, the MSI the rest
                executableProgressRange = new ProgressRange(0.0F, 0.3F, progressRange);
                msiProgressRange = new ProgressRange(0.3F, 1.0F, progressRange);
            }
            logger = new FilteringProgressListener(this.getLogger(), executableProgressRange, true);
        }
        ProjectConfig project = this.getProjectConfig();
        boolean bundled = ArchiveInputFilter.isBundled(this.getJreBundle());
        Launcher2 launcher = new Launcher2(this.getProjectConfig(), launcherDefinition);
        launcher.setName("installer");
        // The anonymous subclass answers the generator's questions from this media and the
        // installer application. It marks the build as an installer, not an uninstaller.
        ExecutableGenerator generator = new ExecutableGenerator(launcher, bundled, logger, this.getContext(), specificLauncher) {
            @Override
            protected boolean isRequireJre32() {
                // A 32-bit JRE is required only when a JRE is bundled and the media targets
                // X86_32.
                return bundled && InstallerCompiler.this.getWindowsMedia().getArchitecture() == ExecutableArchitecture.X86_32;
            }

            @Override
            protected boolean isInstaller() {
                return true;
            }

            @Override
            protected boolean isUninstaller() {
                return false;
            }

            @Override
            protected boolean isSuppressProgressDialog() {
                return installerApplication.isSuppressProgressDialog();
            }

            @Override
            protected int getCompressionLevel() {
                return InstallerCompiler.this.getCompressionLevel();
            }

            @Override
            protected boolean isConsoleExecutable() {
                return installerApplication.isWindowsConsoleExecutable();
            }

            @Override
            protected String getInstallDirsKey() {
                // Add-on installers build the key from the add-on application id, and regular ones
                // from the project's application id, each prefixed with "allinstdirs".
                if (project.getMedia().getInstallerType() == InstallerType.ADD_ON) {
                    return "allinstdirs" + project.getMedia().getAddOnAppId(true);
                }
                return "allinstdirs" + project.getTemplates().getApplicationId(true);
            }

            @Override
            protected boolean isAllowMultipleInstallations() {
                return InstallerCompiler.this.getWindowsMedia().isAllowMultipleInstallations();
            }

            @Override
            protected boolean isShowLocate() {
                return InstallerCompiler.this.getContext().getBooleanProperty("winShowLocate", false);
            }

            @Override
            protected boolean isTestBuild() {
                return InstallerCompiler.this.initMediaFileName();
            }
        };
        generator.setQuiet(true);
        String applicationName = project.getTemplates().getName(true);
        // The default messages come first. Then each default language adds its own resource map,
        // with the application name expanded for every one. createMsi later reads both through the
        // generator.
        generator.setStringResources(new LauncherMessages(this.getMessages(), this.replaceVariables(applicationName)).getMessages());
        for (Language languageInfo : this.getProjectConfig().getTemplates().getLanguageSettings().createDefaultLanguages()) {
            generator.putResourceMap(languageInfo.resolveLanguage(), new LauncherMessages(languageInfo.getResourceBundle(), this.replaceVariables(applicationName)).getMessages());
        }
        // The node exists only after prepareInstallerIcon has run through prepareMediaFiles.
        // Without it, or if the file is gone, the icon setting is left as it was.
        FileTreeNode iconNode = this.resourceNode.getChild("installer.ico");
        if (iconNode != null && iconNode.getFile().exists()) {
            executableSettings.setIconFile(iconNode.getFile().getAbsolutePath());
        }
        File executableFile = new File(this.getOutputDirectory(), this.getMediaFileName() + ".exe");
        generator.build(executableFile, new File(this.getOutputDirectory(), "installer"));
        // The size is checked both before and after signing, since signing writes into the
        // executable and may push it over the limit.
        checkExecutableSize(executableFile);
        WindowsInstallerBuilder.signExecutable(executableFile, this);
        checkExecutableSize(executableFile);
        // The signed .exe becomes the MSI payload, and from here on executableFile refers to the
        // .msi.
        if (this.isMsi()) {
            executableFile = this.createMsi(executableFile, generator, installerApplication, msiProgressRange);
        }
        // The file is read once to feed the digests. The MD5 stream updates only when MD5 sums are
        // enabled. When SHA-256 is enabled, a second digest stream wraps the first, so a single
        // read updates both. The copied bytes are discarded.
        if (this.getProjectConfig().getTemplates().isCreateChecksums()) {
            try (DigestInputStream stream = new DigestInputStream(new BufferedInputStream(new FileInputStream(executableFile)),
                    md5Digest)) {
                stream.on(this.getContext().isMd5SumsEnabled());
                DigestInputStream digestStream = stream;
                if (this.getContext().isSha256SumsEnabled()) {
                    digestStream = new DigestInputStream(digestStream, sha256Digest);
                }
                FileUtil.copy(digestStream, new NullOutputStream());
            }
        }
        return executableFile;
    }

    /**
     * Matches architecture markers in the bundle's file name only. Names with no marker pass for
     * every architecture.
     */
    private void checkJreBundleArchitecture(ArchiveInputFilter jreBundle) throws BuildException {
        String name = jreBundle.getFile().getName();
        switch (this.getWindowsMedia().getArchitecture()) {
            case X86_32:
                // Example: "jre-x86_64.tar.gz" contains "x86_64" and is rejected for 32-bit media,
                // while "jre-x86.tar.gz" passes.
                if (!name.contains("x64") && !name.contains("amd64") && !name.contains("arm64")
                        && !name.contains("aarch64") && !name.contains("x86_64")) {
                    break;
                }
                throw new BuildException("Cannot bundle a 64-bit JRE with a 32-bit media file.");
            case X86_64:
                // A 64-bit x86 media file rejects names containing a 32-bit "x86" marker first, then
                // names with arm markers.
                if (name.contains("x86") && !name.contains("x86_64")) {
                    throw new BuildException("Cannot bundle a 32-bit JRE with a 64-bit media file.");
                }
                if (!name.contains("arm64") && !name.contains("aarch64")) {
                    break;
                }
                throw new BuildException("Cannot bundle an arm JRE with an x86 media file.");
            case ARM64:
                // Here "x86_64" is caught through "x86", so every x86 variant, 32 or 64 bit, is
                // rejected for ARM64 media.
                if (!name.contains("x86") && !name.contains("x64") && !name.contains("amd64")) {
                    break;
                }
                throw new BuildException("Cannot bundle a x86 JRE with an arm media file.");
            default:
                break;
        }
    }

    private boolean isMsi() {
        return this.getWindowsMedia().isMsi();
    }

    /**
     * Wraps the signed executable into an MSI next to it, named after the media file. It signs the
     * MSI when a Windows signing key is configured and returns the .msi file.
     */
    private File createMsi(File file, ExecutableGenerator launcherBuilder, InstallerApplication application, ProgressRange progressRange) throws IOException,
            BuildException {
        MediaBuilder mediaBuilder = this.getContext();
        File installationDirectory = Install4JApplication.getInstance().getResourceDir();
        String applicationName = this.getProjectConfig().getTemplates().getName(true);
        // The template is chosen per architecture by appending the architecture's suffix to
        // "template.msi".
        MsiBuilder msiBuilder = new MsiBuilder(new File(installationDirectory, "template.msi" + this.getWindowsMedia().getArchitecture().getSuffix()),
                mediaBuilder.getBooleanProperty("msiParallel", false), this.isMsiOnHeap());
        File iconFile = launcherBuilder.getSplashFile();
        // The generator's splash file is preferred. Without one, the default icon from the
        // resource directory is used.
        msiBuilder.setIconFile(iconFile != null ? iconFile : new File(installationDirectory, "install4j.ico"));
        String publisher = this.getProjectConfig().getTemplates().getPublisher(true);
        // MSI needs a manufacturer, so an empty publisher fails the build here, before any MSI
        // work starts.
        if (publisher.isEmpty()) {
            throw new BuildException("For MSI media files a publisher must be specified in General Settings -> Application Info");
        }
        msiBuilder.setManufacturer(publisher);
        msiBuilder.setName(applicationName);
        String productName = launcherBuilder.getContext().getExecutableConfig().getVersionInfo().getProductName(true);
        // An empty version-info product name falls back to the application name.
        msiBuilder.setProductName(!productName.isEmpty() ? productName : applicationName);
        msiBuilder.setApplicationId(this.getProjectConfig().getTemplates().getApplicationId(true));
        msiBuilder.setVersion(com.install4j.resource.VersionInfo.formatVersion(this.getProjectConfig().getTemplates().getVersion(true)));
        msiBuilder.setExecutableName(file.getName());
        msiBuilder.addLanguage(this.getLanguage().getLanguageId(), filterMessages(launcherBuilder.getStringResources()));
        Map<String, Map<Integer, String>> additionalMessages = launcherBuilder.getResourceMaps();
        if (additionalMessages != null) {
            for (Map.Entry<String, Map<Integer, String>> entry : additionalMessages.entrySet()) {
                // addLanguage returns false for a language code already added. The duplicate only
                // causes a warning and does not stop the build.
                if (!msiBuilder.addLanguage(entry.getKey(), filterMessages(entry.getValue()))) {
                    this.getLogger().warning("The language with code \"" + entry.getKey()
                            + "\" is contained multiple times in the configuration.", "msiLanguageCodeMultipleTimes");
                }
            }
        }
        msiBuilder.setSuppressProgressDialog(application.isSuppressProgressDialog());
        msiBuilder.setCompressionLevel(this.getCompressionLevel());
        // Uses the cached code from getProductCode, so every read in this build sees the same
        // GUID.
        msiBuilder.setProductCode(this.getProductCode());
        msiBuilder.setInstallMode(this.getWindowsMedia().getMsiScope());
        msiBuilder.setExecutableFile(file);
        // The code page defaults to 1252. The msiCodePage property can override it.
        msiBuilder.setCodePage(mediaBuilder.getIntProperty("msiCodePage", 1252));
        msiBuilder.setVersionedUpgradeCode(mediaBuilder.getBooleanProperty("msiVersionedUpgradeCode", false));
        msiBuilder.setUpgradeCode(mediaBuilder.getExtensionVariable("msiUpgradeCode", null));
        File msiFile = new File(this.getOutputDirectory(), this.getMediaFileName() + ".msi");
        ProgressRange signingProgressRange = null;
        CertificateChain codeSigner = mediaBuilder.getSigningKey(SigningPlatform.WINDOWS, this.getLogger());
        ProgressRange generationProgressRange;
        // With signing, generation takes the first 80% of the range and signing the last 20%.
        // Without signing, generation gets the whole range, or a standalone 0 to 100 range when
        // none was passed.
        if (codeSigner != null) {
            generationProgressRange = new ProgressRange(0.0F, 0.8F, progressRange);
            signingProgressRange = new ProgressRange(0.8F, 1.0F, progressRange);
        } else {
            generationProgressRange = progressRange != null ? progressRange : new ProgressRange(0.0F, 100.0F, null);
        }
        this.getLogger().info("Generating MSI");
        msiBuilder.build(msiFile, mediaBuilder.newProgressListener(file.length(), this.getLogger(), generationProgressRange));
        if (codeSigner != null) {
            this.getLogger().info("Signing MSI");
            // A NullSigner sends signing to the external code-signing step. Any other signer signs
            // the MSI in-process through OleSigner.
            if (codeSigner instanceof NullSigner) {
                WindowsInstallerBuilder.runCodeSigning(msiFile, this);
            } else {
                try {
                    OleSigner signer = new OleSigner(codeSigner, WindowsInstallerBuilder.getDigestAlgorithm(mediaBuilder), WindowsInstallerBuilder.isCommercialSigning(mediaBuilder),
                            WindowsInstallerBuilder.createTimestampService(mediaBuilder), this.getLogger(), WindowsInstallerBuilder.isAllowAllCertificates(mediaBuilder));
                    MediaBuilder.ProgressListener progressListener = mediaBuilder.newProgressListener(msiFile.length(), this.getLogger(), signingProgressRange);
                    // The builder is suspended while the signer works on the file and is resumed
                    // in finally, even when signing throws.
                    msiBuilder.suspend();
                    try {
                        signer.signFile(msiFile, mediaBuilder.getExtensionVariable("msiDescription", this.getProjectConfig().getTemplates().getName(true)),
                                this.isMsiOnHeap(), this.getLogger(), (buffer, offset, length) -> {
                                    try {
                                        progressListener.progressPerformed(length);
                                    } catch (InterruptedException e) {
                                        Thread.currentThread().interrupt();
                                    }
                                });
                    } finally {
                        msiBuilder.resume();
                    }
                    // Moves progress to the end of the signing range once signing completes.
                    this.getLogger().updateProgress(null, signingProgressRange.scale(100.0F));
                } catch (Pkcs11Exception e) {
                    // Token errors are wrapped so callers only deal with BuildException.
                    throw new BuildException(e);
                }
            }
        }
        return msiFile;
    }

    private boolean isMsiOnHeap() {
        // Read from the context on each call. Defaults to false when the msiOnHeap property is
        // unset.
        return this.getContext().getBooleanProperty("msiOnHeap", false);
    }

    // keeps only the entries whose key is contained in LANGUAGE_IDS
    private static Map<Integer, String> filterMessages(Map<Integer, String> messages) {
        // An empty input gives an empty map. Keys are unique already because the source is a map,
        // so toMap cannot hit a duplicate key.
        return messages.entrySet().stream().filter(entry -> LANGUAGE_IDS.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private UUID createProductCode() {
        WindowsInstallerMedia media = this.getWindowsMedia();
        // BUILD gives a new random GUID per compiler instance. VERSION derives it from application
        // id and version, so it is stable for the same pair. CUSTOM parses the configured id with
        // optional braces removed.
        return switch (media.getMsiProductIdType()) {
            case BUILD -> UUID.randomUUID();
            case VERSION -> MsiUtil.createProductCode(this.getProjectConfig().getTemplates().getApplicationId(true),
                    this.getProjectConfig().getTemplates().getVersion(true));
            // UUID.fromString throws IllegalArgumentException if the custom id is not a valid UUID
            // once the braces are stripped.
            case CUSTOM -> UUID.fromString(stripBraces(media.getMsiCustomProductId(true)));
        };
    }

    /**
     * Removes at most one brace from each end after trimming, e.g. " {1234-ab} " becomes
     * "1234-ab". A string with only one brace loses just that brace.
     */
    private static String stripBraces(String value) {
        String trimmed = value.trim();
        if (trimmed.startsWith("{")) {
            trimmed = trimmed.substring(1);
        }
        if (trimmed.endsWith("}")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    private static void checkExecutableSize(File file) throws BuildException {
        // 4294967295 is the largest unsigned 32-bit value. A file of exactly that length still
        // passes.
        if (file.length() > 4294967295L) {
            throw new BuildException("Executable file is larger than 4 GB and cannot be read by Windows. Please use external data files.");
        }
    }

    private String replaceVariables(String value) {
        return expandVariables(value, this.getProjectConfig());
    }

    /**
     * Starts from the default icon and keeps it unless a custom icon applies. Whatever file is
     * chosen is registered as "installer.ico" in resourceNode.
     */
    private void prepareInstallerIcon() throws IOException {
        ApplicationConfig applicationConfig = this.getProjectConfig().getMedia().findApplicationByType(ApplicationType.INSTALL);
        InstallerApplication installerApplication = (InstallerApplication) applicationConfig.getOrInstantiateBean();
        File file = new File(Install4JApplication.getInstance().getResourceDir(), "install4j.ico");
        if (installerApplication.isUseCustomIcon()) {
            // A non-blank custom path wins. A blank path switches to generating an icon from the
            // configured image files.
            if (!installerApplication.getCustomIconFile().trim().isEmpty()) {
                String absolutePath = LauncherFiles.resolveFile(installerApplication.getCustomIconFile(), applicationConfig).getAbsolutePath();
                this.getLogger().info("Using custom installer icon: " + absolutePath);
                file = new File(absolutePath);
            } else {
                this.getLogger().info("Generating custom installer icon");
                List imageFiles = IconFileResolver.resolve(installerApplication.getCustomIconImageFiles(), applicationConfig);
                // The generated icon goes into a temp file in the output directory. When no usable
                // images are found, the default icon stays.
                if (WindowsInstallerBuilder.hasIconImages(imageFiles, this.getLogger())) {
                    file = File.createTempFile("inst", ".ico", this.getOutputDirectory());
                    IcoWriter.write(file, imageFiles);
                }
            }
        }
        this.resourceNode.addEntry("installer.ico", file);
    }

    @Override
    protected void prepareMediaFiles(FileTreeNode rootNode) throws IOException {
        // Only REGULAR installers get the per-architecture library files under ".install4j". The
        // icon is prepared for every installer type.
        if (this.getProjectConfig().getMedia().getInstallerType() == InstallerType.REGULAR) {
            FileTreeNode install4jDirectory = rootNode.getOrCreateDirectory(".install4j");
            for (WindowsInstallerBuilder.NamedFile runtimeFile : WindowsInstallerBuilder.getLibraryFiles(this.getWindowsMedia().getArchitecture())) {
                install4jDirectory.addEntry(runtimeFile.getName(), runtimeFile.getFile())
                        .setTree(new FileEntry(this.getProjectConfig(), OverwriteMode.ALWAYS, UninstallMode.IF_CREATED));
            }
        }
        this.prepareInstallerIcon();
    }

    /**
     * Returns the level whose XML value equals the extension variable. With no variable, or no
     * match, it returns the given default, or AS_INVOKER when the default is null.
     */
    private ExecutionLevel resolveExecutionLevel(ExecutionLevel defaultLevel, String variableName) {
        String value = this.getContext().getExtensionVariable(variableName, null);
        if (value != null) {
            for (ExecutionLevel level : ExecutionLevel.values()) {
                if (level.getXMLValue().equals(value)) {
                    return level;
                }
            }
        }
        return defaultLevel == null ? ExecutionLevel.AS_INVOKER : defaultLevel;
    }

    @Override
    public Launcher2 createExtraLauncher() throws IOException {
        Launcher2 launcher = super.createExtraLauncher();
        ExecutableConfig executableSettings = launcher.getExecutableSettings().getExecutableConfig();
        // The uninstaller runs as invoker unless uninstallerExecutionLevel names another level.
        executableSettings.setExecutionLevel(this.resolveExecutionLevel(ExecutionLevel.AS_INVOKER, "uninstallerExecutionLevel"));
        // Version info is taken from the UNINSTALL application bean, not from the installer.
        WindowsInstallerBuilder.applyVersionInfo(this.getProjectConfig(), executableSettings,
                (Application) this.getProjectConfig().getMedia().findApplicationByType(ApplicationType.UNINSTALL).getOrInstantiateBean());
        return launcher;
    }

    @Override
    protected Launcher2 createApplicationLauncher(ApplicationConfig applicationConfig) throws IOException {
        Launcher2 launcher = super.createApplicationLauncher(applicationConfig);
        WindowsInstallerBuilder.configureCustomApplication(this.getContext(), applicationConfig, launcher);
        return launcher;
    }

    @Override
    @NotNull
    protected ExecutableMode getExecutableMode(ApplicationWithPath path) {
        // The executable mode for each application is derived per application path.
        return WindowsInstallerBuilder.getWindowsExecutableType(path);
    }

    @Override
    public String getExecutableFileName(String name) {
        return name + ".exe";
    }

    @Override
    protected Bitness getBitness() {
        return WindowsInstallerBuilder.getBitness(this.getWindowsMedia().getArchitecture());
    }

    /**
     * Computed once and cached. Non-MSI media always get an empty string, and MSI media get a
     * braced GUID formatted by MsiUtil.
     */
    public String getProductCode() {
        if (productCode == null) {
            if (this.isMsi()) {
                productCode = MsiUtil.formatGuid(this.createProductCode());
            } else {
                productCode = "";
            }
        }
        return productCode;
    }

    @Override
    public String getPathSeparator() {
        return "\\";
    }

    @Override
    public String getClassPathSeparator() {
        return ";";
    }

    @Override
    @NotNull
    public String getInstallerName() {
        return this.getWindowsMedia().getArchitecture().getWindowsName();
    }

    @Override
    public boolean isLinkingEnabled() {
        return false;
    }

    @Override
    public boolean isIncrementalBuild() {
        return false;
    }

    @Override
    protected String getAddOpensOption() {
        // Adds the Windows AWT package to whatever the base class already opens.
        return super.getAddOpensOption() + " --add-opens java.desktop/sun.awt.windows=ALL-UNNAMED";
    }

    @Override
    protected ArchiveBuilder.EntryProcessor createContentFilter() throws BuildException {
        // Files are passed through the Windows sign callback as they are added to the archive.
        return WindowsInstallerBuilder.createSignCallback(this);
    }

    @Override
    public InstallerMediaBase getInstallerConfig2() {
        return this.getWindowsMedia();
    }

    @Override
    public PlatformMediaConfig getPlatformMediaConfig() {
        return this.getWindowsMedia();
    }
}
