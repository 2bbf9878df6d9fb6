/*
 * Runs a media build: resetCancelled checks signing and settings, compiles each selected media
 * file into a numbered temporary directory, and compresses the results either in sequence or in a
 * fixed thread pool. It then notarizes compressed macOS results, and writeOutputFiles writes
 * checksum lists, a list of outputs and an update descriptor into each output directory used.
 * Options come from extension variables read through getExtensionVariable, which prefers a project
 * override of sys.ext.<key> over a prefixed system property. Signing key stores live in the map
 * given to the constructor, are reused while they match the configuration, and are all closed when
 * the build ends.
 */
package com.install4j.compiler;

import com.welneria.internal.gui.WindowUtil;
import com.welneria.internal.io.FileChecksums;
import com.welneria.internal.io.FileUtil;
import com.welneria.internal.io.Progress;
import com.welneria.internal.util.ProgressRange;
import com.welneria.internal.util.JavaVersionUtil;
import com.install4j.GuiSupport;
import com.install4j.Install4JApplication;
import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.unix.UnixFileSystem;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.common.PasswordCancelledException;
import com.install4j.compiler.build.CompilerProgress;
import com.install4j.compiler.build.DebugInstallerBuilder;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.compiler.build.LzmaCompressor;
import com.install4j.compiler.build.MediaFileBuilder;
import com.install4j.compiler.build.Pack200Packer;
import com.install4j.compiler.build.SigningPlatform;
import com.install4j.compiler.build.temp.TempFiles;
import com.install4j.compiler.macos.MacCompilerContext;
import com.install4j.compiler.macos.MacosCompiler;
import com.install4j.compiler.scripting.ScriptingContext;
import com.install4j.config.ConfigPaths;
import com.install4j.config.Install4JApplicationConfig;
import com.install4j.config.InstallerGuiConfig;
import com.install4j.config.ProjectConfig;
import com.install4j.config.VariableContext;
import com.install4j.config.distribution.FileEntry;
import com.install4j.config.editor.JdkConfig;
import com.install4j.config.jre.JreBundleSource;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.InstallerMediaBase;
import com.install4j.config.macos.MacosCommonConfig;
import com.install4j.config.settings.AbstractSigningConfig;
import com.install4j.config.settings.CertificateSource;
import com.install4j.config.settings.CodeSigningConfig;
import com.install4j.config.settings.DigestSigningCommand;
import com.install4j.config.settings.KeySourceType;
import com.install4j.config.settings.MergedProject;
import com.install4j.config.variable.Variable;
import com.install4j.gui.forms.dialogs.PasswordDialog;
import com.install4j.jdk.ui.JreBundlesPanel;
import com.install4j.jdk.JdkResolver;
import com.install4j.launcher.ConsoleFormatter;
import com.install4j.launcher.LogMessage;
import com.install4j.launcher.Logger;
import com.install4j.launcher.MessageLevel;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.dsl.annotations.ProjectException;
import com.install4j.dsl.annotations.VariableResolver;
import com.install4j.b.b.classpath.JreSearchSequence.RegistryLookup;
import com.install4j.launcher2.AbstractTask;
import com.install4j.launcher2.BuildException;
import com.install4j.launcher2.LauncherFiles;
import com.install4j.runtime.installer.MediaPlatformType;
import com.install4j.runtime.installer.config.update.UpdateDescriptorEntryImpl;
import com.install4j.runtime.installer.config.update.UpdateDescriptorImpl;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;
import com.install4j.security.CertificateChain;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.Pkcs11LoginException;
import com.install4j.signing.WindowsPkcs12KeyStore;
import com.install4j.codesign.SigningIdentityFinder;
import com.install4j.codesign.CertificateKeyHolder;
import com.install4j.codesign.AppleCertificateKind;
import com.install4j.codesign.MacosSigner;
import com.install4j.signing.macos.MacPkcs12KeyStore;
import com.install4j.codesign.SigningKeyHolder;
import com.install4j.codesign.NotarizationCredentials;
import com.install4j.codesign.NotarizationTask;
import com.install4j.security.pkcs11.Pkcs11Store;
import com.install4j.signing.pkcs11.Pkcs11Support;
import com.install4j.signing.CertificateLocator;
import com.install4j.codesigning.NullSigner;
import com.install4j.codesigning.windows.WindowsKeystoreSource;
import com.install4j.codesigning.CommandSigner;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kotlin.Pair;

import org.jdom2.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Also serves as the formatter for warning messages: matches tells whether a warning id is
 * suppressed, and format appends how to suppress it.
 */
public class MediaBuilder extends AbstractTask implements LogMessage.MessageFormatter {

    /**
     * Name of the tab-separated list of built media files that writeOutputFiles puts in each
     * output directory.
     */
    public static final String OUTPUT_FILE_NAME = "output.txt";

    /**
     * Prefix of the system properties that getExtensionVariable reads when no project override
     * exists; key certDir falls back to the system property made of this prefix followed by
     * certDir.
     */
    private static final String INSTALL4J_PREFIX = "install4j.";

    /**
     * Number of compressor worker threads.
     */
    public static final String COMPRESSOR_THREADS_KEY = "compressorThreads";

    /**
     * Extension variable that selects notarization with an Apple ID; when it is absent or empty,
     * createNotarizationCredentials uses the API key settings instead.
     */
    public static final String APPLE_ID_KEY = "appleId";

    /**
     * System property that getAppleIdPassword reads in a non-interactive build before it falls
     * back to a console prompt.
     */
    public static final String APPLE_ID_PASSWORD_PROPERTY = "install4j.appleIdPassword";

    /**
     * Captured when the builder is constructed; getEffectiveStartTime replaces it with 0 for
     * reproducible builds.
     */
    private long startTime = new Date().getTime();
    private ProjectConfig projectConfig;
    private BuildSettings buildOptions;
    /**
     * Media files chosen for this build; null selects every media file of the project, while an
     * empty list builds none and logs a warning.
     */
    private List<InstallerConfigBase> mediaFiles;

    /**
     * Each output directory that prepareOutputDirectory returned outside a dry run;
     * writeOutputFiles writes its lists into all of them, and the set keeps a directory shared by
     * several media files only once.
     */
    private Set<File> outputDirectories = new HashSet<File>();

    /**
     * Created in resetCancelled once the JDK is resolved, and used to pack a media file's file
     * store before its installer is built.
     */
    private Pack200Packer mediaSplitter;
    /**
     * Passed in by the caller and changed in place: getSigningKey stores new key stores here,
     * loadExistingSigningKey removes ones that no longer match, and resetCancelled closes every
     * remaining value when the build ends.
     */
    private Map<SigningPlatform, CertificateChain> signingKeys;
    /**
     * Platforms whose entry in signingKeys was created or checked against the configuration during
     * this build, so later lookups skip the comparison.
     */
    private EnumSet<SigningPlatform> initializedSigningKeys = EnumSet.noneOf(SigningPlatform.class);
    /**
     * Collects checksums, output records and update descriptor entries from every media file,
     * including those finished on compressor threads, for writeOutputFiles.
     */
    private MediaFileBuilder generatedFiles = new MediaFileBuilder();
    /**
     * One set handed to buildInstaller for every media file, so whatever one media file adds is
     * seen by those built after it.
     */
    private Set<String> excludedNames = new HashSet<>();
    /**
     * Default for isModularRuntime, set at the start of resetCancelled from whether the project
     * contains a launcher.
     */
    private boolean modularByDefault;
    private File buildUuidFile;
    /**
     * Credentials for notarization; when null, resetCancelled skips notarization and prints help
     * instead. Replaced when an interactive password retry succeeds.
     */
    private NotarizationCredentials appleCredentials;

    /**
     * The signing key map is stored, not copied, so the caller sees key stores added or removed
     * during the build.
     */
    public MediaBuilder(ProjectConfig projectConfig, Logger logger, BuildSettings buildBuilderOptions, List<InstallerConfigBase> mediaFiles, Map<SigningPlatform, CertificateChain> signingKeys) {
        super(logger, Install4JApplication.getInstance(), projectConfig);
        this.projectConfig = projectConfig;
        this.buildOptions = buildBuilderOptions;
        this.mediaFiles = mediaFiles;
        this.signingKeys = signingKeys;
    }

    /**
     * True when at least one runtime settings entry is a RegistryLookup.
     */
    public boolean hasCustomActions() {
        return projectConfig.getTemplates().getRuntimeSettings().getEntries().stream().anyMatch(entry -> entry instanceof RegistryLookup);
    }

    @Override
    public boolean matches(String messageId) {
        // A non-null id is suppressed when the extension variable suppress.<id> parses as true; a
        // null id is never suppressed.
        if (messageId != null) {
            return getBooleanProperty(suppressionKey(messageId), false);
        } else {
            return false;
        }
    }

    @NotNull
    public String suppressionKey(String messageId) {
        return "suppress." + messageId;
    }

    @Override
    public String format(String messageId) {
        // For id lzmaDisabled the key is sys.ext.suppress.lzmaDisabled, and the result reads:
        // Define the compiler variable sys.ext.suppress.lzmaDisabled=true to suppress this
        // warning.
        String sysKey = toSysExtKey(suppressionKey(messageId));
        return localizedHint("Define the compiler variable " + sysKey + "=true", sysKey) + " to suppress this warning.";
    }

    private String localizedHint(String hint, String sysKey) {
        // Interactive sessions wrap the hint with ConsoleFormatter.styled and a $VARIABLE marker
        // naming the key and the value true; other sessions get the plain text.
        if (Install4JApplication.getInstance().isInteractive()) {
            return ConsoleFormatter.styled("$VARIABLE:"+sysKey+"#true", hint);
        } else {
            return hint;
        }
    }

    public BuildSettings getBuildOptions() {
        return buildOptions;
    }

    /**
     * Returns the start time of the build. Uses 0 if a reproducible build is requested.
     */
    public long getEffectiveStartTime() {
        return projectConfig.getFileSettings().isReproducible() ? 0 : startTime;
    }

    /**
     * The time of output that the build writes now: the effective start time in a reproducible
     * build.
     */
    public long getWriteTime() {
        // Outside reproducible builds this reads the clock on each call, so two calls can return
        // different values.
        return projectConfig.getFileSettings().isReproducible() ? getEffectiveStartTime() : System.currentTimeMillis();
    }

    /**
     * In a reproducible build the files that the build wrote in its temporary directory take the
     * archive's modification time.
     */
    public void setBuildFileTimes(ArchiveBuilder archive) {
        if (projectConfig.getFileSettings().isReproducible()) {
            archive.setBuildDirectory(tempDir);
        }
    }

    /**
     * Writes the properties as Properties.store does; a reproducible build leaves out the date line.
     */
    public void storeProperties(Properties properties, OutputStream out, String comment) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Properties.store writes the comment line, then a date line, then the entries. With
        // comment build the text starts with #build, a line break and #<date>; replaceFirst
        // removes that line break and the date line, since .* stops at the end of a line.
        properties.store(bytes, comment);
        // ISO-8859-1 is the byte encoding Properties.store uses for an OutputStream, so decoding
        // and re-encoding with it keeps the bytes unchanged.
        String text = bytes.toString(StandardCharsets.ISO_8859_1);
        out.write((projectConfig.getFileSettings().isReproducible() ? text.replaceFirst("\\R#.*", "") : text).getBytes(StandardCharsets.ISO_8859_1));
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public void resetCancelled() throws BuildException, InterruptedException {
        super.resetCancelled();
        modularByDefault = projectConfig.containsLauncher();
        List<InstallerConfigBase> allMediaFiles = projectConfig.getInstallers().getItems();
        try {
            // Unless p11KeepAlive is false, PKCS#11 support is configured with true and the
            // p11LoginOncePerSession setting; the outer finally sets both back to false.
            if (getBooleanProperty("p11KeepAlive", true))
                Pkcs11Support.configure(true, getBooleanProperty("p11LoginOncePerSession", true));
            verifySigning(allMediaFiles);
            try {
                // Fails the build before the temporary directory is created when the minimum Java
                // version is too low.
                checkJavaVersion();

                checkApplicationIds();

                int currentSetIndex = 1;

                // Creates the temporary directory; this has to come before the Pack200Packer and
                // buildMediaFile, which both use tempDir.
                printBuildHeader();
                checkCancelled();

                float progress = 0;
                // Each media file gets an equal share of the overall progress: with four media
                // files the step is 0.25. Math.max with 1 keeps the division finite when nothing
                // is selected.
                float progressStep = 1f / Math.max(1, mediaFiles == null ? allMediaFiles.size() : mediaFiles.size());

                if (mediaFiles != null && mediaFiles.isEmpty()) {
                    logger.warning("Nothing to do, no media files have been selected for building.", "noMediaFilesSelected");
                }
                JdkResolver jdkResolver = new JdkResolver(logger, this);
                JdkConfig jdkConfig = getProjectConfig().getTemplates().resolveJdk(jdkResolver, logger);
                mediaSplitter = new Pack200Packer(this, getBooleanProperty("segmentLimit", false), jdkConfig, tempDir);
                CompilerProgress progressMonitor = new CompilerProgress(logger, buildOptions.isVerbose());
                // LZMA compression applies only when the build does not switch compression off, is
                // not a test-installer build, and the project enables LZMA.
                boolean compressorEnabled = !buildOptions.isNoCompression() &&
                        buildOptions.getBuildType() != BuildType.TEST_INSTALLER &&
                        projectConfig.getTemplates().isLzmaCompression();
                int compressCount = 0;
                List<InstallerConfigBase> compilersToProcess = new ArrayList<>();
                // First pass: picks the media files to process, skipping types that need the
                // multi-platform edition when it is not available. It also counts the files that
                // will be LZMA-compressed, so the thread count can account for memory.
                for (InstallerConfigBase media : allMediaFiles) {
                    checkCancelled();
                    if (mediaFiles == null || mediaFiles.contains(media)) {
                        boolean isExcludedFeature = media.requiresMultiPlatformEdition() && !ConfigPaths.getInstance().isMultiPlatform();
                        if (isExcludedFeature) {
                            logger.info("Skipping media file '" + ConsoleFormatter.underline(media.getName(true)) + "', this type is only supported in the Multi-Platform Edition of install4j.");
                        } else {
                            compilersToProcess.add(media);
                            if (compressorEnabled && media instanceof InstallerMediaBase) {
                                compressCount++;
                            }
                        }
                    }
                }
                // Compression runs in parallel only when the memory-limited thread count exceeds
                // one; otherwise the progress monitor is turned off and each media file is
                // compressed right after it is built.
                boolean parallelize = compressorThreadCount(compilersToProcess.size(), compressCount, false) > 1;
                if (!parallelize) {
                    progressMonitor.setActive(false);
                }
                // Identity map keyed by compiler object, so two compilers that compare equal still
                // keep separate result files.
                Map<MediaSetCompiler, File> results = new IdentityHashMap<>();
                List<CompressTask> compressTasks = new ArrayList<>();
                for (InstallerConfigBase media : compilersToProcess) {
                    MediaSetCompiler projectMediaFile = media.createCompiler(this);
                    // Each media file logs into its own progress slice, from progress to progress
                    // plus step.
                    Logger mediaFileProgressMonitor = progressMonitor.createMonitor(progress, progress + progressStep);
                    projectMediaFile.setLogger(mediaFileProgressMonitor);
                    // Makes this compiler the one MediaSetCompiler.getCurrent returns while it is
                    // built, which the signing logger supplier in getSigningKey relies on;
                    // try-with-resources closes the activation afterwards.
                    try (AutoCloseable closeable = MediaSetCompiler.activate(projectMediaFile)) {
                        CompressTask task = buildMediaFile(currentSetIndex, projectMediaFile);
                        // A null task comes from a launchers-only build, which has nothing to
                        // compress or to record in results.
                        if (task != null) {
                            if (compressorEnabled && task.isCompressionEnabled()) {
                                compressCount++;
                            }
                            if (parallelize) {
                                compressTasks.add(task);
                            } else {
                                // Sequential path: compression runs here, still inside the
                                // activation, and the resulting file is stored at once.
                                results.put(projectMediaFile, task.compressToPair().getSecond());
                            }
                        }
                    }
                    // The index names the temporary directory set<n>, so each media file gets its
                    // own directory, starting with set1.
                    currentSetIndex++;
                    progress += progressStep;
                }
                // The thread count is computed again, now with the heap warning enabled and with
                // the count updated in the loop.
                compressMedia(compressTasks, results, compressorEnabled, compressorThreadCount(compilersToProcess.size(), compressCount, true));
                if (!buildOptions.isNoSigning() && projectConfig.getTemplates().getCodeSigning().isMacEnabled()) {
                    // Only results whose compiler is a MacCompilerContext reporting a compressed
                    // output are candidates for notarization.
                    List<Pair<MacCompilerContext, File>> notarizableFiles = results.entrySet().stream()
                            .filter(e -> e.getKey() instanceof MacCompilerContext && ((MacCompilerContext) e.getKey()).isCompressed())
                            .map(e -> new Pair<>((MacCompilerContext) e.getKey(), e.getValue())).toList();
                    if (!notarizableFiles.isEmpty()) {
                        if (appleCredentials != null) {
                            logger.info("");
                            NotarizationTask notarizer = NotarizationTask.create(this, logger, appleCredentials);
                            // When create returns null, the build only warns and prints the
                            // notarization help instead of failing.
                            if (notarizer == null) {
                                logger.warning("Legacy notarization with Apple ID can only be performed on macOS.", "notarizationOnlyOnMacos");
                                printNotarizationHelp();
                            } else {
                                for (Pair<MacCompilerContext, File> file : notarizableFiles) {
                                    boolean ok = false;
                                    // Retries the same file until it succeeds. A login failure is
                                    // retried only in an interactive session with password
                                    // credentials, asking again with the error message passed
                                    // along; cancelling ends the build with
                                    // PasswordCancelledException, and every other case fails at
                                    // once.
                                    do {
                                        try {
                                            notarizer.notarizeFile(file.getFirst(), file.getSecond());
                                            ok = true;
                                        } catch (Pkcs11LoginException e) {
                                            if (!context.isInteractive() || appleCredentials.getAuthType() != NotarizationCredentials.AuthType.PASSWORD) {
                                                throw new BuildException(e.getMessage());
                                            }
                                            appleCredentials = createNotarizationCredentials(e.getMessage());
                                            if (appleCredentials == null) {
                                                throw new PasswordCancelledException();
                                            }
                                            notarizer.setCredentials(appleCredentials);
                                        }
                                    } while (!ok);
                                }
                                // After all files have been handed to the notarizer, a non-null
                                // failure message from it fails the build.
                                String message = notarizer.getFailureMessage();
                                if (message != null) {
                                    throw new BuildException(message);
                                }
                                // Checksums and size are recomputed for each notarized file, so
                                // the sums written later describe the file as it is after
                                // notarization.
                                if (getProjectConfig().getTemplates().isCreateChecksums()) {
                                    logger.verbose("Updating checksums");
                                    for (Pair<MacCompilerContext, File> file : notarizableFiles) {
                                        File staple = file.getSecond();
                                        generatedFiles.updateFileInfo(staple.getName(), FileChecksums.create(staple, isMd5SumsEnabled(), isSha256SumsEnabled()), staple.length());
                                    }
                                }
                                logger.info("");
                            }
                        } else {
                            printNotarizationHelp();
                        }
                    }
                }
            } catch (UserCanceledException e) {
                throw new InterruptedException(e.getMessage());
            } catch (BuildException ex) {
                throw ex;
            } catch (InterruptedException ex) {
                throw ex;
            } catch (PasswordCancelledException ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BuildException(ex);
            } finally {
                // Resets the compiled project state and the scripting class loader even when
                // compilation fails, so nothing from the last media file stays set.
                projectConfig.compile(null);
                ScriptingContext.getInstance().setClassLoader(null);
            }

            // Reached only when compilation, compression and notarization finished without an
            // exception.
            writeOutputFiles();
        } catch (Pkcs11LoginException | Pkcs11Exception | CertificateException e) {
            throw new BuildException(e);
        } finally {
            // Runs on success and failure alike: PKCS#11 settings are reset, every key store in
            // the shared map is closed, temporary files are removed, and the temporary directory
            // is deleted unless it is to be kept.
            Pkcs11Support.configure(false, false);
            for (CertificateChain signingKey : signingKeys.values()) {
                closeKeyStore(signingKey);
            }
            TempFiles.cleanUp();
            if (tempDir != null) {
                if (tempDir.isDirectory() && !buildOptions.isKeepTempDir()) {
                    logger.updateProgress("Cleaning up", 1f);
                    deleteTempDir();
                }
            }
        }
    }

    /**
     * Points to the code signing help topic when compressed macOS results were not notarized.
     */
    private void printNotarizationHelp() {
        logger.info("");
        logger.info(ConsoleFormatter.underline("Important:") + " macOS media sets have to be notarized before distribution.");
        String link = Install4JApplication.getInstance().getHelp().getTopicUrl("install4j.concepts.codeSigning");
        logger.info("  More information in the " + ConsoleFormatter.colorize(link, "code signing help") + ".");
        logger.info("");
    }

    /**
     * Runs the collected compression tasks in a fixed pool. invokeAll waits for every task, and
     * the futures are read in submission order; the cause of the first failed one is rethrown as
     * is, so its own exception type reaches resetCancelled. Closing the executor in
     * try-with-resources waits for its threads to end.
     */
    private void compressMedia(List<CompressTask> compressTasks, Map<MediaSetCompiler, File> results, boolean compressorEnabled, int compressorThreads) throws Throwable {
        if (!compressTasks.isEmpty()) {
            if (compressorEnabled) {
                sortByPriority(compressTasks);
            }
            logger.info("Compressing " + compressTasks.size() + " media files with " + compressorThreads + " threads:");
            try (ExecutorService executor = Executors.newFixedThreadPool(compressorThreads)) {
                List<Future<Pair<MediaSetCompiler, File>>> futures = executor.invokeAll(compressTasks);
                for (Future<Pair<MediaSetCompiler, File>> future : futures) {
                    Pair<MediaSetCompiler, File> pair = future.get();
                    results.put(pair.getFirst(), pair.getSecond());
                }
            } catch (ExecutionException e) {
                throw e.getCause();
            }
        }
    }

    /**
     * Puts MediaCompiler2 tasks first and, among the others, tasks with compression enabled before
     * those without; List.sort is stable, so ties keep their build order. Example: [plain
     * uncompressed A, MediaCompiler2 B, plain compressed C] becomes [B, C, A].
     */
    private void sortByPriority(List<CompressTask> compressTasks) {
        compressTasks.sort((o1, o2) -> {
            boolean o1InstallShield = o1.mediaFile instanceof MediaCompiler2;
            boolean o2InstallShield = o2.mediaFile instanceof MediaCompiler2;
            int x = Boolean.compare(o2InstallShield, o1InstallShield);
            if (x == 0 && !o1InstallShield) {
                return Boolean.compare(o2.isCompressionEnabled(), o1.isCompressionEnabled());
            } else {
                return x;
            }
        });
    }

    /**
     * Starts with the compressorThreads setting, defaulting to the processor count and capped at
     * the number of media files. When files compress and the heap has a limit, it allows 12 times
     * the LZMA dictionary size per thread on top of memory in use plus 80 MiB. Example: heap 2048
     * MiB, 200 MiB in use, 64 MiB dictionary gives (2048 - 280) / 768 = 2 threads, which replaces
     * a request of 5 when more than 2 files compress.
     */
    private int compressorThreadCount(int toCompile, int compressingFiles, boolean showWarning) {
        int requestedCompressorThreads = Math.min(toCompile, getIntProperty(COMPRESSOR_THREADS_KEY, Runtime.getRuntime().availableProcessors()));
        if (requestedCompressorThreads > 1 && compressingFiles > 0) {
            long maxMemory = Runtime.getRuntime().maxMemory();
            // maxMemory returns Long.MAX_VALUE when the heap has no limit; then no memory cap
            // applies.
            if (maxMemory < Long.MAX_VALUE) {
                // Runs a collection first, so the used-memory figure is closer to the memory
                // actually in use.
                System.gc();
                long baseMemoryInUse = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() + 80*1024*1024;
                int dictionarySize = LzmaCompressor.getDictionarySize(this);
                int memoryEstimate = dictionarySize*12;
                // At least one thread is always allowed, even when the estimate says none fit.
                int maxComressorThreads = Math.max(1, (int)((maxMemory - baseMemoryInUse)/memoryEstimate));
                if (compressingFiles > maxComressorThreads && maxComressorThreads < requestedCompressorThreads) {
                    if (showWarning) {
                        String configFile = Install4JApplication.getVmOptionsFile().getPath();
                        // The suggested -Xmx covers the memory in use, one estimate per
                        // compressing file and another 80 MiB.
                        logger.info("The heap size limits the number of compressor threads. For a maximum of " + requestedCompressorThreads + " threads, set the -Xmx value to more than " + MediaFileBuilder.formatSize(baseMemoryInUse + ((long)memoryEstimate) * compressingFiles + 80*1024*1024) + " in " + configFile + ".");
                    }
                    requestedCompressorThreads = maxComressorThreads;
                }
            }
        }
        return requestedCompressorThreads;
    }

    /**
     * Runs before any media file is built. It warns about unused JDK bundle settings and, outside
     * test-installer builds, about disabled compression; it then loads and unlocks the signing
     * keys the selected media files need, so password prompts and key store errors come up front.
     * Finally it clears and compiles the project variables and routes their messages to the
     * logger.
     */
    private void verifySigning(Collection<InstallerConfigBase> allMediaFiles) throws BuildException, Pkcs11LoginException, Pkcs11Exception, CertificateException {
        if (!projectConfig.getTemplates().getJreBundles().getRelease().isEmpty() &&
                !allMediaFiles.stream().anyMatch(m -> m.getCachedDescriptor().getSource() == JreBundleSource.GENERATED)) {
            logger.warning("A JDK release was configured on the \"" + JreBundlesPanel.JRE_BUNDLES_TITLE_LOCALIZED + "\" step, but no media file uses a generated JRE bundle.", "noMediaFileWithGeneratedBundle");
        }
        if (buildOptions.getBuildType() != BuildType.TEST_INSTALLER) {
            if (buildOptions.isNoCompression()) {
                Install4JApplicationConfig applicationConfig = projectConfig.getTemplates();
                if (applicationConfig.isLzmaCompression()) {
                    logger.warning("LZMA compression has been disabled.", "lzmaDisabled");
                }
                if (applicationConfig.isPack200Compression()) {
                    logger.warning("Pack200 compression has been disabled.", "pack200Disabled");
                }
            }
            if (!buildOptions.isNoSigning()) {
                // Signing keys are needed only for the media files actually being built; a null
                // selection means all of them.
                Collection<InstallerConfigBase> toCompile = mediaFiles == null ? allMediaFiles : allMediaFiles.stream().filter(mediaFiles::contains).toList();
                CodeSigningConfig signingConfig = projectConfig.getTemplates().getCodeSigning();
                if (signingConfig.isWindowsEnabled() && toCompile.stream().anyMatch(m -> m.getPlatformType() == MediaPlatformType.WINDOWS)) {
                    getSigningKey(SigningPlatform.WINDOWS, logger);
                }
                Collection<InstallerConfigBase> macosCompilers = toCompile.stream().filter(m -> m.getPlatformType() == MediaPlatformType.MACOS).toList();
                if (signingConfig.isMacEnabled() && !macosCompilers.isEmpty()) {
                    // macOS media files whose MacosCommonConfig is enabled use the distribution
                    // and installer identities; the rest use the developer ID identity, matching
                    // getSigningType.
                    Collection<InstallerConfigBase> compilersToNotarize = macosCompilers.stream().filter(c -> c instanceof MacosCommonConfig && ((MacosCommonConfig) c).isEnabled()).toList();
                    CertificateChain signingKey = getSigningKey(SigningPlatform.MACOS, logger);
                    // The identity lookups run inside one session on the key store, which the
                    // try-with-resources closes again.
                    try (CertificateChain.Session ignored = signingKey.openSession(logger)){
                        SigningIdentityFinder macSigningKey = (SigningIdentityFinder) signingKey;
                        if (macosCompilers.size() > compilersToNotarize.size())
                            macSigningKey.findIdentity(AppleCertificateKind.DEVELOPER_ID);
                        if (!compilersToNotarize.isEmpty()) {
                            macSigningKey.findIdentity(AppleCertificateKind.DISTRIBUTION);
                            macSigningKey.findIdentity(AppleCertificateKind.THIRD_PARTY_MAC_DEVELOPER_INSTALLER);
                        }
                    }
                    // Credentials are prepared only when notarization is not switched off, the
                    // build is not a dry run, MacosCompiler reports notarization as prepared, and
                    // at least one media file of the whole project, not just the selection,
                    // supports it.
                    if (!buildOptions.isNoNotarization() && buildOptions.getBuildType() != BuildType.DRY_RUN && MacosCompiler.isNotarizationPrepared(this)) {
                        if (requiresNotarization(allMediaFiles))
                            appleCredentials = createNotarizationCredentials(null);
                    }
                }
            }
        }
        VariableContext variables = projectConfig.getVariables();
        // Clears the variable context and compiles it with no media file before any media file is
        // built.
        variables.clear();
        variables.compile(null);
        variables.setListener(logger);
    }

    private boolean requiresNotarization(Collection<InstallerConfigBase> allMediaFiles) {
        // True when any project media file is a MacosCommonConfig whose isSupportedBy accepts this
        // builder.
        return allMediaFiles.stream().filter(MacosCommonConfig.class::isInstance).map(MacosCommonConfig.class::cast).anyMatch(c -> c.isSupportedBy(this));
    }

    /**
     * Writes the collected build results. Checksum lists are written only when some file info
     * exists and the list is enabled, and every output directory receives the same list. The
     * temporary directory is deleted before the update descriptor is written. Any failure other
     * than a BuildException is wrapped in one.
     */
    public void writeOutputFiles() throws BuildException {
        try {
            if (!generatedFiles.getFileInfos().isEmpty()) {
                if (isMd5SumsEnabled()) {
                    logger.info("Writing " + ConsoleFormatter.highlight("md5sums") + ".");
                    for (File outDir : outputDirectories) {
                        PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(outDir, "md5sums")), StandardCharsets.UTF_8));
                        for (Map.Entry<String, FileChecksums.PackedFileInfo> entry : generatedFiles.getFileInfos().entrySet()) {
                            // Each line holds the checksum, a space, an asterisk and the file
                            // name, the common binary-mode layout of checksum lists.
                            writer.println(entry.getValue().getMd5() + " *" + entry.getKey());
                        }
                        writer.close();
                    }
                }
                if (isSha256SumsEnabled()) {
                    logger.info("Writing " + ConsoleFormatter.highlight("sha256sums") + ".");
                    for (File outDir : outputDirectories) {
                        PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(outDir, "sha256sums")), StandardCharsets.UTF_8));
                        for (Map.Entry<String, FileChecksums.PackedFileInfo> entry : generatedFiles.getFileInfos().entrySet()) {
                            writer.println(entry.getValue().getSha256() + " *" + entry.getKey());
                        }
                        writer.close();
                    }
                }
            }

            if (!generatedFiles.getMediaFileRecords().isEmpty()) {
                logger.verbose("Writing " + ConsoleFormatter.highlight(OUTPUT_FILE_NAME) + ".");
                // in the order of the project's media files, not the order in which they were finished
                generatedFiles.getMediaFileRecords().sort(Comparator.comparingInt(entry -> projectConfig.getInstallers().indexOfItemById(entry.mediaFile.getId())));
                for (File outDir : outputDirectories) {
                    try {
                        PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(outDir, OUTPUT_FILE_NAME)), StandardCharsets.UTF_8));
                        writer.println("# List of generated media files. The columns are tab-separated:");
                        writer.println("# id | media file type | display name | media file path");
                        for (OutputEntry record : generatedFiles.getMediaFileRecords()) {
                            record.writeEntry(writer);
                        }
                        writer.close();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            logger.updateProgress("Cleaning up", 1f);
            // The temporary files are no longer needed once the media files have been moved;
            // deleteTempDir keeps them when keepTempDir is set.
            deleteTempDir();

            // Update descriptor entries are written in project order, like the output list.
            List<UpdateDescriptorEntryImpl> updates = new ArrayList<UpdateDescriptorEntryImpl>(generatedFiles.getMediaFiles());
            if (!updates.isEmpty()) {
                updates.sort(Comparator.comparing(m -> projectConfig.getInstallers().indexOfItemById(m.getNewMediaFileId())));
                // The extension variable updatesFileName can change the file name; the default is
                // updates.xml.
                String updatesFileName = getExtensionVariable("updatesFileName", "updates.xml");
                logger.info("Writing " + ConsoleFormatter.highlight(updatesFileName) + ".");
                // Validated before any descriptor is written, so a bad base URL fails the build
                // without writing a descriptor.
                String baseUrl = updateBaseUrl();
                InstallerGuiConfig launchGuiConfig = projectConfig.getMedia();
                for (File outDir : outputDirectories) {
                    File xmlFile = new File(outDir, updatesFileName);
                    UpdateDescriptorWriter.writeUpdateDescriptor(new UpdateDescriptorImpl(updates, baseUrl), xmlFile, projectConfig);
                }
                String url;
                // If reading the descriptor URL with true throws, it is read again with false.
                try {
                    url = launchGuiConfig.getAutoUpdateDescriptorUrl(true).trim();
                } catch (Exception e) {
                    url = launchGuiConfig.getAutoUpdateDescriptorUrl(false).trim();
                }
                // An empty URL means no upload hint; otherwise the hint names the descriptor URL
                // and either the base URL or the same directory for the media files.
                if (!url.isEmpty()) {
                    logger.info("Please upload " + ConsoleFormatter.highlight(updatesFileName) + " to " + ConsoleFormatter.colorize(url, url));
                    String target = baseUrl.isEmpty() ? "the same directory." : ConsoleFormatter.colorize(baseUrl, baseUrl);
                    logger.info("and upload all generated media files to " + target);
                    logger.info("");
                }
            }
        } catch (BuildException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new BuildException(ex);
        }
    }

    /**
     * An empty result means no base URL is used. A set base URL must parse as a URL, and its path,
     * when not empty, must end in a slash: a path of /downloads fails, while /downloads/ or an
     * empty path passes.
     */
    public String updateBaseUrl() throws BuildException {
        InstallerGuiConfig launchGuiConfig = projectConfig.getMedia();
        String baseUrl = launchGuiConfig.isUseAutoUpdateBaseUrl() ? launchGuiConfig.getAutoUpdateBaseUrl(true).trim() : "";
        if (!baseUrl.isEmpty()) {
            try {
                String path = new URI(baseUrl).toURL().getPath();
                if (!path.isEmpty() && !path.endsWith("/")) {
                    throw new BuildException("The base URL for update installers \"" + baseUrl + "\" does not have a trailing \"/\" character");
                }
            } catch (MalformedURLException | URISyntaxException e) {
                throw new BuildException("The base URL for update installers \"" + baseUrl + "\" is not a valid URL");
            }
        }
        return baseUrl;
    }

    /**
     * Prepares one media file in tempDir/set<index> and builds its installer content. It returns a
     * task that finishes and places the file, or null in a launchers-only build, after copying the
     * launchers and runtime libraries directly. A test-installer build needs the media file to
     * exist already in the output directory and fails with a message when it does not.
     */
    private CompressTask buildMediaFile(int currentSetIndex, MediaSetCompiler mediaFile) throws BuildException, IOException, InterruptedException, JDOMException {
        Logger progressMonitor = mediaFile.getLogger();
        boolean testInstaller = buildOptions.getBuildType() == BuildType.TEST_INSTALLER;
        boolean launchersOnly = buildOptions.getBuildType() == BuildType.LAUNCHERS_ONLY;
        // Compiles the project for this media file; every later step reads the values compiled
        // here.
        projectConfig.compile(mediaFile);
        String name = mediaFile.getProject().getName(true);
        progressMonitor.updateProgress("Media file '" + name + "'", 0f);
        if (testInstaller) {
            progressMonitor.info("For testing the installer, the first suitable media file is updated with all changes except for files.");
            progressMonitor.info("Using media file '" + ConsoleFormatter.underline(name) + "', to use a different media file, reorder the media files in the 'Media' step.");
            progressMonitor.info("");
        } else {
            progressMonitor.info("Creating media file '" + ConsoleFormatter.underline(name) + "':");
            progressMonitor.setStatus("  ");
        }
        try {
            File dir = new File(tempDir, "set" + currentSetIndex);
            dir.mkdirs();

            mediaFile.setOutputDirectory(dir);
            // resolveJreBundle runs once with false before validation and once with true after the
            // file mapping step.
            mediaFile.resolveJreBundle(false);

            mediaFile.validate();
            // Resolved per media file; outside dry runs this also creates the directory and
            // records it for writeOutputFiles.
            File targetDir = prepareOutputDirectory();

            if (testInstaller) {
                File installerFile = new File(targetDir, mediaFile.getFallbackName()).getCanonicalFile();
                if (!installerFile.exists()) {
                    progressMonitor.info(ConsoleFormatter.faint("The media file does not exist."));
                    progressMonitor.info("");
                    progressMonitor.info("The file " + ConsoleFormatter.highlight(installerFile.getPath()) + " could not be found.");
                    progressMonitor.info("Please compile the media file '" + ConsoleFormatter.underline(name) + "' first.");
                    throw new BuildException(true);
                }
            } else {
                if (launchersOnly) {
                    progressMonitor.info(ConsoleFormatter.faint("Only launchers are compiled and copied into the media output directory."));
                } else {
                    // Applies the file mapping to the file store; skipped for launchers-only and
                    // test-installer builds.
                    mediaFile.getFileMapper().applyTo(mediaFile.getFileStore());
                }
            }

            mediaFile.resolveJreBundle(true);

            // Packing happens only for custom builds with compression allowed, and never in
            // test-installer or launchers-only builds.
            boolean compress = mediaFile.isCustomBuild() && !buildOptions.isNoCompression();
            ProgressRange mediaFileProgressMonitor = new ProgressRange(0, 1);
            if (compress && !testInstaller && !launchersOnly) {
                mediaFile.setCompiledFiles(mediaSplitter.packFiles(mediaFile.getFileStore(), mediaFile.getLogger(), mediaFile.isLinkingEnabled()));
            }
            progressMonitor.updateProgress(null, mediaFileProgressMonitor.scale(0));
            float progress;
            // A JRE bundle reserves the first tenth of this media file's progress; buildInstaller
            // then reports within the range from there up to 0.9.
            if (mediaFile.getJreBundle() != null) {
                progress = .1f;
                progressMonitor.updateProgress(null, mediaFileProgressMonitor.scale(progress));
            } else {
                progress = 0;
            }

            MediaFileCallable callable = mediaFile.buildInstaller(targetDir, excludedNames, new ProgressRange(progress, .9f, mediaFileProgressMonitor));
            checkCancelled();
            progressMonitor.info("");
            if (launchersOnly) {
                // Launchers-only: the file store is copied straight into the output directory with
                // its file modes, and runtime libraries go into a dot-named subdirectory there.
                applyFilePermissions(mediaFile.getFileStore(), targetDir);
                writeInstallerMetadata(mediaFile, targetDir);
                return null;
            } else {
                return new CompressTask(callable, targetDir, mediaFile, mediaFileProgressMonitor);
            }
        } finally {
            // Test-installer builds leave the progress monitor open.
            if (!testInstaller) {
                progressMonitor.end();
            }
        }
    }

    private void writeInstallerMetadata(MediaSetCompiler mediaFile, File targetDir) throws IOException {
        DebugInstallerBuilder.copyRuntimeLibraries(new File(targetDir, ".install4j"), mediaFile);
    }

    /**
     * Copies a file tree into targetDir, recursing into directories. Paths under a top-level entry
     * starting with .i4j_external_ lose their first segment, so .i4j_external_2/lib/a.jar lands at
     * lib/a.jar, and such directories are not created here. Outside Windows, modes come from a
     * FileEntry or a string node; a file named JavaApplicationStub without either gets u+x.
     */
    private void applyFilePermissions(FileTreeNode tree, File targetDir) throws IOException {
        for (FileTreeNode file : tree.getEntries()) {
            String path = file.getPath();
            boolean externalTree = path.startsWith(".i4j_external_");
            if (externalTree) {
                path = path.substring(path.indexOf('/') + 1);
            }
            File target = new File(targetDir, path);
            if (file.isDirectory()) {
                if (!externalTree)
                    target.mkdirs();
                // Recursion keeps the same targetDir, because each node's path is joined to
                // targetDir as a whole.
                applyFilePermissions(file, targetDir);
            } else {
                FileUtil.copyFile(file.getFile(), target);
                FileTreeNode.NodeInfo nodeInfo = file.getTree();
                if (!Util.isWindows()) {
                    if (nodeInfo instanceof FileEntry) {
                        UnixFileSystem.setMode(((FileEntry)nodeInfo).getFileMode(), target);
                    } else if (nodeInfo instanceof FileTreeNode.StringNodeInfo) {
                        UnixFileSystem.setMode(((FileTreeNode.StringNodeInfo)nodeInfo).getValue(), target);
                    } else {
                        if (target.getName().equals("JavaApplicationStub")) {
                            UnixFileSystem.setMode("u+x", target);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns extension keys without the sys.ext. prefix, gathered from compiler variables and
     * from prefixed system properties; the set removes duplicates. A variable sys.ext.certDir
     * yields certDir.
     */
    public Set<String> getExtensionNames() {
        Set<String> result = getProjectConfig().getTemplates().getCompilerVariables().getItems().stream().map(Variable::getName)
                .filter(n -> n != null && n.startsWith("sys.ext."))
                .map(n -> n.substring("sys.ext.".length()))
                .collect(Collectors.toCollection(HashSet::new));

        String prefix = INSTALL4J_PREFIX + "sys.ext.";
        result.addAll(System.getProperties().stringPropertyNames().stream().filter(n -> n.startsWith(prefix))
                .map(n -> n.substring(prefix.length()))
                .toList());
        return result;
    }

    /**
     * When parserFunction returns null for a value, the default is used.
     */
    public <E extends Enum<E>> E getEnumProperty(String key, E defaultValue, Function<String,E> parserFunction) throws ProjectException {
        String value = getExtensionVariable(key, null);
        if (value != null) {
            E result = parserFunction.apply(value);
            if (result != null)
                return result;
        }
        return defaultValue;
    }

    /**
     * An override is read only when the resolver reports sys.ext.<key> through isExcludedPath;
     * when none results, the prefixed system property is used, and then defaultValue. Key md5sums
     * is thus looked up as sys.ext.md5sums first.
     */
    public String getExtensionVariable(String key, String defaultValue) throws ProjectException {
        VariableResolver variableResolver = getProjectConfig().getProjectOptions();
        String extensionKey = toSysExtKey(key);
        String extensionVariable = variableResolver.isExcludedPath(extensionKey) ?
                variableResolver.getOverrideValue("extension variable " + extensionKey, extensionKey) : null;
        if (extensionVariable == null) {
            return System.getProperty(INSTALL4J_PREFIX + key, defaultValue);
        }
        return extensionVariable;
    }

    @NotNull
    public String toSysExtKey(@NotNull String key) {
        return "sys.ext." + key;
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) throws ProjectException {
        // Boolean.parseBoolean treats anything other than true, in any case, as false, so a value
        // such as yes turns a default of true into false.
        String value = getExtensionVariable(key, String.valueOf(defaultValue));
        return Boolean.parseBoolean(value);
    }

    public int getIntProperty(String key, int defaultValue) throws ProjectException {
        try {
            // A value that is not a whole number, such as four, yields defaultValue instead of an
            // error.
            String value = getExtensionVariable(key, String.valueOf(defaultValue));
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private void checkJavaVersion() throws BuildException {
        // Fails the build when the major version of the effective minimum Java version is below 8.
        int major = JavaVersionUtil.getMajorVersion(projectConfig.getTemplates().getEffectiveMinJavaVersion());
        if (major < 8)
            throw new BuildException("The Java minimum version for the project must be 1.8 or higher.");
    }

    /**
     * Only warns: an enabled merged project with the same application ID as the main project does
     * not stop the build.
     */
    private void checkApplicationIds() throws IOException {
        final String id = projectConfig.getTemplates().getApplicationId(true);
        for (MergedProject mergedProject : projectConfig.getTemplates().getMergedProjects().getProjects()) {
            if (mergedProject.isEnabled() && id.equals(projectConfig.getCompiledProject(mergedProject).getTemplates().getApplicationId(true))) {
                logger.warning("The merged project \"" + mergedProject.getName(true) + "\" has the same application ID as the main project. This can lead to problems at runtime.", "mergedProjectSameApplicationId");
            }
        }
    }

    @Override
    protected void deleteTempDir() {
        if (!buildOptions.isKeepTempDir()) {
            FileUtil.deleteDirectory(tempDir);
        }
    }

    public Pack200Packer getMediaSplitter() {
        return mediaSplitter;
    }

    public boolean isForcePerMonitorDpiAwareness() {
        return getBooleanProperty("forcePerMonitorDpiAwareness", false);
    }

    public boolean isForceNoPerMonitorDpiAwareness() {
        return getBooleanProperty("forceNoPerMonitorDpiAwareness", false);
    }

    public boolean isUnixSingleInstanceServiceStart() {
        return getBooleanProperty("unixSingleInstanceServiceStart", true);
    }

    /**
     * Both checksum lists need checksums enabled in the project; each list can then be switched
     * off with its own extension variable, md5sums or sha256sums.
     */
    public boolean isMd5SumsEnabled() {
        return getProjectConfig().getTemplates().isCreateChecksums() && getBooleanProperty("md5sums", true);
    }

    public boolean isSha256SumsEnabled() {
        return getProjectConfig().getTemplates().isCreateChecksums() && getBooleanProperty("sha256sums", true);
    }

    /**
     * Looks up the macOS identity that matches this configuration: distribution when it is
     * enabled, otherwise developer ID.
     */
    public SigningKeyHolder notarize(MacosCommonConfig compilerConfig, Logger progressMonitor) throws BuildException {
        return getNotarizer(getSigningType(compilerConfig), progressMonitor);
    }

    @NotNull
    private AppleCertificateKind getSigningType(MacosCommonConfig compilerConfig) {
        return compilerConfig.isEnabled() ? AppleCertificateKind.DISTRIBUTION : AppleCertificateKind.DEVELOPER_ID;
    }

    /**
     * Returns null when macOS signing is not available for this build, since getSigningKey returns
     * null then.
     */
    public SigningKeyHolder getNotarizer(AppleCertificateKind signingType, Logger logger) throws BuildException  {
        SigningIdentityFinder signingKey = (SigningIdentityFinder) getSigningKey(SigningPlatform.MACOS, logger);
        return signingKey == null ? null : signingKey.findIdentity(signingType);
    }

    /**
     * Java options from the environment are ignored for installer executables, for launchers that
     * overwrite existing files or skip validation, or when the extension variable says so;
     * ignoreJavaOptionsEnvVar.<launcher id> wins over the global ignoreJavaOptionsEnvVar, which
     * defaults to false.
     */
    public boolean shouldIgnoreJavaOptions(Launcher2 launcherConfig) {
        return launcherConfig.getExecutableSettings().getExecutableConfig().getExecutableMode() == ExecutableMode.INSTALLER ||
                launcherConfig.isOverwriteExisting() ||
                launcherConfig.isSkipValidation() ||
                getBooleanProperty("ignoreJavaOptionsEnvVar." + launcherConfig.getDisplayedId(), getBooleanProperty("ignoreJavaOptionsEnvVar", false));
    }

    public boolean isModularRuntime() {
        return getBooleanProperty("modularRuntime", modularByDefault);
    }

    /**
     * Turns byte-count increments into progress: each call adds its delta and reports bytesDone
     * over totalBytes, scaled into the range. With 1000 total bytes, two calls of 250 report 0.5
     * of the range.
     */
    public class ProgressListener implements Progress.Listener {
        private long totalBytes;
        private long bytesDone;
        private final Logger console;
        private final ProgressRange progressRange;

        public ProgressListener(long totalBytes, Logger console, ProgressRange progressRange) {
            this.totalBytes = totalBytes;
            this.console = console;
            this.progressRange = progressRange;
        }

        @Override
        public void progressPerformed(long bytesDone) throws InterruptedException {
            // Checks for cancellation before each update, so a cancelled build stops during long
            // transfers.
            checkCancelled();
            this.bytesDone += bytesDone;
            console.updateProgress(null, progressRange.scale(((float) this.bytesDone)/totalBytes));
        }
    }

    @Override
    protected String getTempFilePrefix() {
        return "install4j";
    }

    /**
     * Creates the temporary directory and reports where it is; the path shows at info level when
     * the directory is to be kept, otherwise only in verbose output.
     */
    private void printBuildHeader() throws BuildException {
        createTempDir();
        MessageLevel messageLevel = buildOptions.isKeepTempDir() ? MessageLevel.INFO : MessageLevel.VERBOSE;
        logger.message("", messageLevel, null);
        logger.message("Directory for temporary media files is " + ConsoleFormatter.heading(tempDir.toString()), messageLevel, null);

        if (buildOptions.getBuildType() == BuildType.DRY_RUN) {
            logger.verbose("Dry run only. Media output directory is not checked.");
        }
    }

    /**
     * The application's output directory takes precedence over the project's media directory.
     * Outside dry runs the directory is created when missing, failing the build if that is
     * impossible, and remembered for writeOutputFiles; a dry run only computes the path.
     */
    private File prepareOutputDirectory() throws BuildException {
        String outputDir = Install4JApplication.getInstance().getOutputDirectory();
        if (outputDir == null) {
            outputDir = resolveFile(projectConfig.getTemplates().getMediaDir(true)).getPath();
        }
        File outDir = new File(outputDir).getAbsoluteFile();
        if (buildOptions.getBuildType() != BuildType.DRY_RUN) {
            if (!outDir.exists()) {
                if (!outDir.mkdirs())
                    throw new BuildException("Media file output directory " + outDir.getPath() + " cannot be created.");
                logger.info("Created media file output directory " + ConsoleFormatter.highlight(outDir.getPath()));
                logger.info("");
            }
            logger.verbose("Directory for final media files is " + ConsoleFormatter.heading(outDir.toString()));
            outputDirectories.add(outDir);
        }
        return outDir;
    }

    public ProjectConfig getProjectConfig() {
        return projectConfig;
    }

    /**
     * Synchronized because compression tasks may call it from several threads. The file is created
     * once and holds a random UUID, in a reproducible build one made from the application id and
     * version, plus a newline. The field is set only after writing succeeds, so a failed write is
     * retried on the next call.
     */
    public synchronized File getBuildUuidFile() throws IOException {
        if (buildUuidFile == null) {
            File buildUuidFile = new File(tempDir, "build.uuid");
            // The release string is the application ID and version joined by a space;
            // nameUUIDFromBytes derives a name-based UUID from it, so reproducible builds of the
            // same ID and version write the same UUID.
            String release = projectConfig.getTemplates().getApplicationId(true) + " " + projectConfig.getTemplates().getVersion(true);
            try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(buildUuidFile))) {
                fos.write((projectConfig.getFileSettings().isReproducible() ? UUID.nameUUIDFromBytes(release.getBytes(StandardCharsets.UTF_8)) : UUID.randomUUID()).toString().getBytes(StandardCharsets.UTF_8));
                fos.write('\n');
            }
            this.buildUuidFile = buildUuidFile;
        }
        return buildUuidFile;
    }

    /**
     * Creates the inner listener bound to this builder, so its cancellation check follows this
     * build.
     */
    public ProgressListener newProgressListener(long totalBytes, Logger console, ProgressRange progressRange) {
        return new ProgressListener(totalBytes, console, progressRange);
    }

    /**
     * Returns null when notarization is switched off. With an appleId extension variable it
     * returns Apple ID credentials, only on macOS, asking for a password unless the ID names a
     * keychain profile. Without one it needs API issuer, key and private key: unset settings fail
     * the build, resolved empty values skip notarization with a warning, and a missing private key
     * file fails unless macIgnorePrivateKey is true.
     */
    public NotarizationCredentials createNotarizationCredentials(String presetPassword) throws BuildException {
        CodeSigningConfig codeSigning = projectConfig.getTemplates().getCodeSigning();
        if (buildOptions.isNoSigning() || buildOptions.isNoNotarization() || !codeSigning.isMacNotarize())
            return null;

        String appleId = getExtensionVariable(APPLE_ID_KEY, null);
        if (appleId != null && !appleId.isEmpty()) {
            if (MediaPlatformType.getCurrent() != MediaPlatformType.MACOS) {
                return null;
            }
            String password = "";
            if (!NotarizationCredentials.isKeychainProfile(appleId)) {
                // A null password ends the build.
                password = getAppleIdPassword(presetPassword);
                if (password == null)
                    throw new BuildException(true);
            }
            return new NotarizationCredentials(appleId, password);
        } else {
            // The unresolved settings are checked first, so each missing one gets its own message;
            // resolved values can still come out empty, which only skips notarization.
            if (codeSigning.getMacApiIssuer(false).isEmpty()) {
                throw new BuildException("Provide App Store Connect API issuer for notarization");
            }
            if (codeSigning.getMacApiKey(false).isEmpty()) {
                throw new BuildException("Provide App Store Connect API key for notarization");
            }
            if (codeSigning.getMacApiPrivateKey(false).isEmpty()) {
                throw new BuildException("Provide App Store Connect API private key for notarization");
            }

            String keyId = codeSigning.getMacApiKey(true);
            String issuerId = codeSigning.getMacApiIssuer(true);
            String privateKey = codeSigning.getMacApiPrivateKey(true);

            if (keyId.isEmpty() || issuerId.isEmpty() || privateKey.isEmpty()) {
                logger.warning("App Store Connect API key not specified. Skipping notarization.", "skippingNotarization");
                return null;
            }
            File privateKeyFile = resolveFile(privateKey);
            if (!privateKeyFile.isFile()) {
                String ignorePrivateKeySysKey = "macIgnorePrivateKey";
                boolean ignorePrivateKey = getBooleanProperty(ignorePrivateKeySysKey, false);
                if (!ignorePrivateKey) {
                    throw new BuildException("App Store Connect API private key not found: " + privateKeyFile + "\n" +
                            "You can change this to a warning by setting the compiler variable sys.ext." + ignorePrivateKeySysKey + " to true");
                } else {
                    logger.warning("App Store Connect API private key not found: " + privateKeyFile + ". Skipping notarization.", "skippingNotarizationPrivateKey");
                    return null;
                }
            }
            return new NotarizationCredentials(keyId, issuerId, privateKeyFile);
        }
    }

    /**
     * Interactive builds ask in a dialog with the preset as its default; otherwise the system
     * property is used if set, and a console prompt is the last resort.
     */
    protected String getAppleIdPassword(String presetPassword) throws BuildException {
        if (context.isInteractive()) {
            return promptAppleIdPassword(presetPassword);
        } else {
            String systemAppleIdPassword = System.getProperty(APPLE_ID_PASSWORD_PROPERTY);
            if (systemAppleIdPassword != null)
                return systemAppleIdPassword;
            else
                return askPassword("Legacy notarization requires the AppleID app password. To avoid manual intervention,\n" +
                                "provide it with the -J-D" + APPLE_ID_PASSWORD_PROPERTY + "=<password> command line\n" +
                                "option or the vmParameters gradle property, the jvmArguments maven property or\n" +
                                "a vmParameter element in ant.",
                                "the app-specific password for your AppleID", null);
        }
    }

    private String promptAppleIdPassword(String presetPassword) {
        // The dialog's validator rejects blank input with a message and keeps the dialog open.
        return ((PasswordDialog) new PasswordDialog(WindowUtil.getActiveWindow())
                .setMessage("Enter the app-specific password for notarization with your Apple ID. It will not be stored on disk.")
                .setDefaultValue(presetPassword)
                .setTitle("Enter Password")
                .setPasswordField(true)
                .setValidator((value, parent) -> {
                    if (value.trim().isEmpty()) {
                        GuiSupport.showInfo(parent, "The password must not be empty", null, 0);
                        return false;
                    } else {
                        return true;
                    }
                })).askPassword();
    }

    /**
     * Signing is unavailable when the build disables it or the platform's signing is not enabled
     * in the project; any other platform value returns true.
     */
    public boolean isKeySourceAvailable(SigningPlatform platform) {
        if (buildOptions.isNoSigning())
            return false;
        CodeSigningConfig codeSigning = projectConfig.getTemplates().getCodeSigning();
        if (platform == SigningPlatform.WINDOWS && !codeSigning.isWindowsEnabled())
            return false;
        if (platform == SigningPlatform.MACOS && !codeSigning.isMacEnabled())
            return false;
        return true;
    }

    /**
     * Returns null when signing is unavailable. Otherwise a key store that still matches the
     * configuration is reused; if none does, one is created from the key source type, which the
     * windowsKeySource or macKeySource extension variable can override, then unlocked and stored
     * in signingKeys. Certificate directories and the expiry check are applied on every call.
     */
    public CertificateChain getSigningKey(SigningPlatform platform, Logger logger) throws BuildException {
        if (!isKeySourceAvailable(platform)) {
            return null;
        }
        try {
            // Resolved at each use, so messages go to the media file being built at that moment,
            // or to the builder's logger when none is active.
            Supplier<Logger> loggerProvider = () -> {
                MediaSetCompiler projectMediaFile = MediaSetCompiler.getCurrent();
                return projectMediaFile != null ? projectMediaFile.getLogger() : getLogger();
            };
            CodeSigningConfig codeSigning = projectConfig.getTemplates().getCodeSigning();
            CertificateChain keyStore = loadExistingSigningKey(platform, codeSigning);
            if (keyStore == null) {
                File configDir = new File(projectConfig.getFilePath()).getAbsoluteFile().getParentFile();
                if (platform == SigningPlatform.WINDOWS) {
                    KeySourceType keySourceType = getWindowsKeySource(codeSigning);
                    keyStore = switch (keySourceType) {
                        case PKCS12 -> new WindowsPkcs12KeyStore(resolveCertificateFile(codeSigning.getWindowsPkcs12File(true)));
                        case PKCS11 -> Pkcs11Support.open(this, resolveCertificateFile(codeSigning.getWindowsPkcs11Settings().getLibrary(true)),
                                codeSigning.getWindowsPkcs11Settings().getSlot(),
                                codeSigning.getWindowsPkcs11Settings().getCertificateType(),
                                getConfiguredFile(codeSigning.getWindowsPkcs11Settings()), codeSigning.getWindowsPkcs11Settings().getIdentifier().getDescription(true), false);
                        case WINDOWS -> {
                            // Only a SerialCertificateSource is supported here; any other source
                            // fails the build.
                            if (codeSigning.getWindowsKeystore().createSource(true) instanceof CertificateLocator.SerialCertificateSource windowsCertificateSettings) {
                                yield new WindowsKeystoreSource(windowsCertificateSettings, getProjectConfig());
                            } else {
                                throw new BuildException("labels not supported by Windows key store");
                            }
                        }
                        // The EXECUTABLE source uses a NullSigner, which loadExistingSigningKey
                        // accepts by its type alone.
                        case EXECUTABLE -> new NullSigner();
                        case DIGEST_SIGNING_EXECUTABLE -> {
                            DigestSigningCommand digestSigningCommand = codeSigning.getWindowsDigestSigner();
                            yield new CommandSigner(
                                    resolveCertificateFile(digestSigningCommand.getCertificateFile(true)),
                                    digestSigningCommand.getCommandLine(true),
                                    digestSigningCommand.isBatchMode(),
                                    configDir,
                                    this::getBooleanProperty,
                                    loggerProvider);
                        }
                    };
                } else {
                    KeySourceType keySourceType = getMacKeySource(codeSigning);
                    keyStore = switch (keySourceType) {
                        case PKCS12 -> new MacPkcs12KeyStore(
                                resolveCertificateFile(codeSigning.getMacPkcs12File(true)),
                                isAcceptAllCerts());
                        case PKCS11 -> new MacosSigner(
                                resolveCertificateFile(codeSigning.getMacPkcs11Settings().getLibrary(true)),
                                codeSigning.getMacPkcs11Settings().getSlot(),
                                codeSigning.getMacPkcs11Settings().getCertificateType(),
                                getConfiguredFile(codeSigning.getMacPkcs11Settings()),
                                codeSigning.getMacPkcs11Settings().getIdentifier().getDescription(true),
                                false,
                                isAcceptAllCerts());
                        case DIGEST_SIGNING_EXECUTABLE -> {
                            DigestSigningCommand digestSigningCommand = codeSigning.getMacDigestSigner();
                            yield new CertificateKeyHolder(
                                    resolveCertificateFile(digestSigningCommand.getCertificateFile(true)),
                                    digestSigningCommand.getCommandLine(true),
                                    digestSigningCommand.isBatchMode(),
                                    configDir,
                                    isAcceptAllCerts(),
                                    this::getBooleanProperty,
                                    loggerProvider);
                        }
                        // Covers a null source and any source type without a macOS case here, such
                        // as EXECUTABLE and WINDOWS.
                        case null, default -> throw new BuildException("unsupported mac key source " + keySourceType);
                    };
                }
                unlockKeyStore(platform, keyStore, logger);
                // put returns the previous store for the platform, which is closed here because
                // the new one replaces it.
                closeKeyStore(signingKeys.put(platform, keyStore));
                initializedSigningKeys.add(platform);
            }
            // Applied to reused stores too, so the current certificate directory settings take
            // effect on each lookup.
            keyStore.setCertificateDirs(getCertificateDirs(logger, platform));
            checkCertificateExpiry(keyStore, logger);
            return keyStore;
        } catch (Pkcs11Exception | IOException | ProjectException e) {
            throw new BuildException(e);
        }
    }

    private KeySourceType getMacKeySource(CodeSigningConfig config) {
        return getEnumProperty("macKeySource", config.getMacKeySource(), KeySourceType::fromXMLValue);
    }

    private KeySourceType getWindowsKeySource(CodeSigningConfig codeSigning) {
        return getEnumProperty("windowsKeySource", codeSigning.getWindowsKeySource(), KeySourceType::fromXMLValue);
    }

    private boolean isAcceptAllCerts() {
        return getBooleanProperty("macosAcceptAllCerts", false);
    }

    private void closeKeyStore(@Nullable CertificateChain keyStore) {
        if (keyStore != null) {
            keyStore.close();
        }
    }

    /**
     * Collects directories for chained certificates: sys.ext.certDir first when it names a
     * directory, then the macOS certificate directory or the project's Windows certificate
     * directory. Values that are not directories are only warned about and left out.
     */
    private List<File> getCertificateDirs(Logger logger, SigningPlatform platform) {
        List<File> result = new ArrayList<File>();
        String certDir = getExtensionVariable("certDir", "");
        if (!certDir.isEmpty()) {
            File certDirFile = LauncherFiles.resolveFile(certDir, getProjectConfig());
            if (!certDirFile.isDirectory()) {
                logger.warning("sys.ext.certDir does not point to a directory.", "certDirNoDirectory");
            } else {
                result.add(certDirFile);
            }
        }
        if (platform == SigningPlatform.MACOS) {
            result.add(MacosCompiler.getCertsDirectory());
        } else {
            String windowsCertDir = getProjectConfig().getTemplates().getCodeSigning().getWindowsCertDir(true);
            if (!windowsCertDir.isBlank()) {
                File certDirFile = LauncherFiles.resolveFile(windowsCertDir, getProjectConfig());
                if (!certDirFile.isDirectory()) {
                    logger.warning("Chained certificates value " + certDirFile + " does not point to a directory.", "certDirNoDirectory");
                } else {
                    result.add(certDirFile);
                }
            }
        }
        return result;
    }

    /**
     * Loops until the store reports it is unlocked. Interactive sessions ask in a dialog;
     * otherwise a password supplied for the platform is used, and without one the console asks. A
     * null password ends the build. A failed unlock keeps its message for the next prompt, but a
     * supplied password fails at once, since the loop would otherwise retry the same password
     * forever.
     */
    public static void unlockKeyStore(SigningPlatform platform, CertificateChain keyStore, @NotNull Logger logger) throws BuildException, Pkcs11Exception {
        String message = null;
        while (keyStore.isLocked()) {
            String password;
            boolean isSystem = false;
            if (Install4JApplication.getInstance().isInteractive()) {
                // The previous error message is passed as the second argument, the dialog's preset
                // value.
                password = promptKeyStorePassword(keyStore.getKeyStoreName(platform), message);
            } else {
                String systemKEy = Install4JApplication.getInstance().getKeyStorePasswords().get(platform);
                if (systemKEy != null) {
                    password = systemKEy;
                    isSystem = true;
                } else {
                    password = promptPrivateKeyPassword(platform, message);
                }
            }
            if (password == null)
                throw new BuildException(true);
            try {
                keyStore.unlock(password, logger);
            } catch (Pkcs11LoginException e) {
                message = e.getMessage();
                if (isSystem)
                    throw new BuildException(message + " The key store configured for " + platform.getDisplayName() + " code signing could not be decrypted, please check the " + platform.getCommandLineOption() + " command-line option.");
            }
        }
    }

    /**
     * An expiry warning fails the build only when the prefixed failOnExpiration system property is
     * true, read with Boolean.getBoolean rather than as an extension variable; otherwise it is
     * logged.
     */
    private void checkCertificateExpiry(CertificateChain keyStore, Logger logger) throws BuildException {
        String expiryWarning = keyStore.getExpiryWarning();
        if (expiryWarning != null) {
            if (Boolean.getBoolean("install4j.failOnExpiration")) {
                throw new BuildException(expiryWarning);
            } else {
                logger.warning(expiryWarning, "certificateExpired");
            }
        }
    }

    @Nullable
    private File getConfiguredFile(AbstractSigningConfig signingSettings) throws BuildException {
        if (signingSettings.getCertificateType() == CertificateSource.FILE)
            return resolveCertificateFile(signingSettings.getCertificateFile(true));
        else
            return null;
    }

    /**
     * Decides whether a key store in signingKeys, for example one passed in by the caller, can be
     * reused. Stores already checked in this build are returned at once. Otherwise the store must
     * be of the type the current key source creates and match its settings; a match is marked
     * initialized, while a mismatch is removed and closed, and null tells getSigningKey to create
     * a new one.
     */
    private CertificateChain loadExistingSigningKey(SigningPlatform platform, CodeSigningConfig codeSigning) throws BuildException, IOException {
        CertificateChain keyStore = signingKeys.get(platform);
        if (keyStore != null) {
            if (initializedSigningKeys.contains(platform))
                return keyStore;
            boolean configEquals = false;

            if (platform == SigningPlatform.WINDOWS) {
                KeySourceType keySourceType = getWindowsKeySource(codeSigning);
                switch (keySourceType) {
                    case PKCS12:
                        configEquals = keyStore instanceof WindowsPkcs12KeyStore && ((WindowsPkcs12KeyStore) keyStore).matchesFile(resolveCertificateFile(codeSigning.getWindowsPkcs12File(true)));
                        break;
                    case PKCS11:
                        configEquals = (keyStore instanceof Pkcs11Store) && ((Pkcs11Store) keyStore).matches(this, resolveCertificateFile(codeSigning.getWindowsPkcs11Settings().getLibrary(true)),
                                codeSigning.getWindowsPkcs11Settings().getSlot(), getConfiguredFile(codeSigning.getWindowsPkcs11Settings()), codeSigning.getWindowsPkcs11Settings().getIdentifier().getDescription(true));
                        break;
                    case WINDOWS:
                        configEquals = (keyStore instanceof WindowsKeystoreSource) && ((WindowsKeystoreSource) keyStore).matches(codeSigning.getWindowsKeystore().createSource(true));
                        break;
                    case EXECUTABLE:
                        // An EXECUTABLE key source carries no settings to compare, so an existing
                        // one matches if it is of the same kind.
                        configEquals = keyStore instanceof NullSigner;
                        break;
                    case DIGEST_SIGNING_EXECUTABLE:
                        DigestSigningCommand digestSigningSettings = codeSigning.getWindowsDigestSigner();
                        configEquals = keyStore instanceof CommandSigner && ((CommandSigner) keyStore).matchesSignature(
                                resolveCertificateFile(digestSigningSettings.getCertificateFile(true)),
                                digestSigningSettings.getCommandLine(true),
                                digestSigningSettings.isBatchMode());
                        break;
                    default:
                        throw new RuntimeException(keySourceType.name());
                }
            } else {
                KeySourceType keySourceType = getMacKeySource(codeSigning);
                switch (keySourceType) {
                    case PKCS12:
                        configEquals = keyStore instanceof MacPkcs12KeyStore && ((MacPkcs12KeyStore) keyStore).matches(resolveCertificateFile(codeSigning.getMacPkcs12File(true)), isAcceptAllCerts());
                        break;
                    case PKCS11:
                        configEquals = keyStore instanceof MacosSigner &&
                                ((MacosSigner) keyStore).signIfMatching(this, resolveCertificateFile(codeSigning.getMacPkcs11Settings().getLibrary(true)),
                                        codeSigning.getMacPkcs11Settings().getSlot(), getConfiguredFile(codeSigning.getMacPkcs11Settings()), codeSigning.getMacPkcs11Settings().getIdentifier().getDescription(true), isAcceptAllCerts());
                        break;
                    case DIGEST_SIGNING_EXECUTABLE:
                        DigestSigningCommand settings = codeSigning.getMacDigestSigner();
                        configEquals = keyStore instanceof CertificateKeyHolder && ((CertificateKeyHolder) keyStore).acceptsFile(
                                resolveCertificateFile(settings.getCertificateFile(true)), settings.getCommandLine(true), settings.isBatchMode(), isAcceptAllCerts());
                        break;
                    default:
                        throw new RuntimeException(codeSigning.getMacKeySource().name());
                }
            }
            if (configEquals) {
                initializedSigningKeys.add(platform);
                return keyStore;
            } else {
                closeKeyStore(signingKeys.remove(platform));
            }
        }
        return null;
    }

    /**
     * Resolves the path relative to the project and fails the build, naming the resolved path,
     * when the file does not exist.
     */
    private File resolveCertificateFile(String certificateFile) throws BuildException {
        File f = LauncherFiles.resolveFile(certificateFile, projectConfig);
        if (!f.exists()) {
            throw new BuildException("The certificate file " + f.getPath() + " does not exist.");
        }
        return f;
    }

    /**
     * Appends a note that the password is not stored to the given message.
     */
    public static String promptKeyStorePassword(String message, String presetPassword) {
        return new PasswordDialog(WindowUtil.getActiveWindow())
                .setMessage(message + " It will not be stored on disk.")
                .setDefaultValue(presetPassword)
                .setTitle("Enter Password")
                .setPasswordField(true)
                .askPassword();
    }

    /**
     * Console fallback when no password was supplied; the message names the platform's
     * command-line option and its build tool property.
     */
    private static String promptPrivateKeyPassword(SigningPlatform platform, String presetPassword) throws BuildException {
        return askPassword("The private key is encrypted. To avoid manual intervention, set the\n" +
                "\"" + platform.getCommandLineOption() + "\" command-line option or the \n" +
                "\"" + platform.getGradleProperty() + "\" gradle task property, maven parameter\n" +
                "or ant task attribute.", "the password for the " + platform.getDisplayName() + " key store", presetPassword);
    }

    /**
     * Prints the message between 78-dash separator lines before prompting. In the shown callers,
     * the preset value is the previous unlock error or null. Cancelling, or an input that ends
     * before a password, ends the build with a message that names what is missing.
     */
    private static String askPassword(String message, String type, String presetPassword) throws BuildException {
        ConsoleImpl ci = ConsoleImpl.getInstance();
        try {
            ci.println();
            if (presetPassword != null) {
                ci.println(presetPassword);
            }
            ci.println("-".repeat(78));
            message.lines().forEach(ci::println);
            ci.println("-".repeat(78));
            return ci.askPassword("Enter " + type + ":", null);
        } catch (UserCanceledException e) {
            throw new BuildException("The build cannot continue without " + type + ".");
        }
    }

    /**
     * Resolves a name against the application's temporary directory, not the build's tempDir.
     */
    public static File getTempFile(String tempFile) {
        return new File(Install4JApplication.getInstance().getTempDirectory(), tempFile);
    }

    /**
     * One media file's final step as a task, run directly or on a compressor thread. The project
     * variables are copied at construction, while the configuration is compiled for this media
     * file, and bound again when the task runs, so a task that runs after later media files were
     * compiled still sees its own values.
     */
    private class CompressTask implements Callable<Pair<MediaSetCompiler, File>> {
        private final MediaFileCallable mediaFileTask;
        private final File outputDir;
        private final MediaSetCompiler mediaFile;
        private final ProgressRange progress;
        private final VariableContext installSettings;

        public CompressTask(MediaFileCallable mediaFileTask, File outputDir, MediaSetCompiler mediaFile, ProgressRange progress) {
            this.mediaFileTask = mediaFileTask;
            this.outputDir = outputDir;
            this.mediaFile = mediaFile;
            this.progress = progress;
            installSettings = projectConfig.copyVariables();
        }

        public boolean isCompressionEnabled() {
            // Counts as compressing only when the callable is a ContentCallable with stats
            // enabled.
            return mediaFileTask instanceof MediaCompiler.ContentCallable && ((MediaCompiler.ContentCallable)mediaFileTask).isStatsEnabled();
        }

        public Pair<MediaSetCompiler, File> compressToPair() throws Exception {
            Logger logger = mediaFile.getLogger();
            // Activates the compiler and binds its copied variables for the whole compression;
            // both are closed when the block ends.
            try (
                AutoCloseable c1 = MediaSetCompiler.activate(mediaFile);
                AutoCloseable c2 = mediaFile.getProjectConfig().bindVariables(installSettings)
            ) {
                // The cast expects the logger created by CompilerProgress.createMonitor; whether
                // the line says Compressed or Compressing depends on what setBuffering(true)
                // returns.
                logger.info((((CompilerProgress.ThrottledProgressMonitor)logger).setBuffering(true) ? "Compressed" : "Compressing") + " media file '" + ConsoleFormatter.underline(mediaFile.getProject().getName(true)) + "':");
                File newFile = compressFile();
                return new Pair<MediaSetCompiler, File>(mediaFile, newFile);
            }
        }

        private File compressFile() throws Exception {
            Logger logger = mediaFile.getLogger();
            logger.setStatus("  ");
            // The local mediaFile is the file the task produced; this.mediaFile is the compiler,
            // which the records use.
            File mediaFile = mediaFileTask.call();
            File outFile = new File(outputDir, mediaFile.getName());
            boolean testInstaller = getBuildOptions().getBuildType() == BuildType.TEST_INSTALLER;
            boolean dryRun = buildOptions.getBuildType() == BuildType.DRY_RUN;
            if (!testInstaller) {
                // When the output directory is missing or not writable, the file goes to a
                // subdirectory of java.io.tmpdir instead, with a warning.
                if (!dryRun && (!outputDir.isDirectory() || !outputDir.canWrite())) {
                    File tempDir = new File(System.getProperty("java.io.tmpdir"), "install4j");
                    tempDir.mkdir();
                    logger.warning("Cannot write to directory " + ConsoleFormatter.highlight(outputDir.getPath()) + ".\n" +
                            "Writing media file to " + ConsoleFormatter.highlight(tempDir.getPath()) + " instead.", "mediaOutputDirectoryNotWritable");
                    outFile = new File(tempDir, mediaFile.getName());
                }
                // A dry run leaves the file where it was produced; test-installer builds skip both
                // branches.
                if (dryRun) {
                    logger.info(ConsoleFormatter.underline("Dry run only.") + " Media file is not copied to final destination.");
                } else {
                    logger.info("Moving media files to media directory " + ConsoleFormatter.heading(outFile.getParentFile().getCanonicalPath()));

                    checkCancelled();

                    generatedFiles.buildMediaFile(this.mediaFile, mediaFile, outFile, progress, outputDir);
                }
            }
            logger.updateProgress(null, 1f);
            // Every outcome, dry runs and test installers included, records the media file with
            // outFile as its path.
            generatedFiles.createMediaFile(this.mediaFile, outFile);
            return outFile;
        }

        @Override
        public Pair<MediaSetCompiler, File> call() throws Exception {
            return compressToPair();
        }
    }

    /**
     * One line of the output list written by writeOutputFiles.
     */
    public static class OutputEntry {
        private InstallerConfigBase mediaFile;
        private File file;
        // resolved while the media file is built, as its file name is
        private final String name;

        public OutputEntry(InstallerConfigBase mediaFile, File file) {
            this.mediaFile = mediaFile;
            this.file = file;
            name = mediaFile.getName(true);
        }

        /**
         * Writes id, platform type, name and canonical path separated by tabs, in the column order
         * of the header that writeOutputFiles prints.
         */
        public void writeEntry(PrintWriter writer) throws IOException {
            writer.print(mediaFile.getDisplayedId());
            writer.print("\t");
            writer.print(mediaFile.getPlatformType().getXMLValue());
            writer.print("\t");
            writer.print(name);
            writer.print("\t");
            writer.print(file.getCanonicalPath());
            writer.println();
        }
    }

    /**
     * sys.ext.debugEnabled.<launcher id> for one launcher, otherwise sys.ext.debugEnabled.
     */
    public boolean isDebugEnabled(Launcher2 launcher) {
        return getBooleanProperty("debugEnabled." + launcher.getDisplayedId(), getBooleanProperty("debugEnabled", false));
    }

    public boolean isNoPublicJres() {
        return getBooleanProperty("noPublicJres", false);
    }

    public boolean isInstallerReadVmOptions() {
        return getBooleanProperty("installerReadVmOptions", false);
    }

}
