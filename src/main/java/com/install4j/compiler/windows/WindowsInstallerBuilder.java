/*
 * Builds Windows launcher executables and post-processes and signs built files. buildLauncher
 * compiles a launcher into a temp file in the output directory, passes it through signExecutable,
 * then adds it to the file tree with an optional .vmoptions file. signExecutable first runs the
 * configured post-processor, then either runs the external code-signing command template (when the
 * signing key is a NullSigner) or signs in-process with PeSigner. All external commands run under
 * one static lock, so only one runs at a time across threads. Static helpers map architectures to
 * platform names and bitness, fill version info and create an archive callback that signs matching
 * entries.
 */
package com.install4j.compiler.windows;

import com.welneria.internal.io.ProcessUtil;
import com.welneria.internal.util.CommandLineUtil;
import com.welneria.internal.util.ProgressRange;
import com.welneria.internal.util.StringUtil;
import com.install4j.Install4JApplication;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.launcher2.BuildException;
import com.install4j.b.b.classpath.VersionInfo;
import com.install4j.codesigning.windows.PeSigner;
import com.install4j.codesigning.NullSigner;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.build.ExecutableHelper;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.compiler.build.SigningFiles;
import com.install4j.compiler.build.SigningPlatform;
import com.install4j.compiler.build.VmOptionsWriter;
import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.ArchitectureAware;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.ProjectConfig;
import com.install4j.ArchiveInputFilter;
import com.install4j.dsl.annotations.ExecutableArchitecture;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.dsl.annotations.LauncherConfigBase;
import com.install4j.security.CertificateChain;
import com.install4j.security.DigestType;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.SignerConfig;
import com.install4j.launcher.ConsoleFormatter;
import com.install4j.launcher.Logger;
import com.install4j.runtime.beans.applications.Application;
import com.install4j.runtime.beans.applications.CustomApplication;
import com.install4j.runtime.installer.config.Bitness;
import com.install4j.runtime.installer.platform.win32.Common;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;

import org.jetbrains.annotations.Nullable;

public class WindowsInstallerBuilder {

    /**
     * Used to give the $OUTFILE temp file a .msi suffix when the input is an MSI file.
     */
    public static final String MSI_EXTENSION = ".msi";

    /**
     * Both placeholders are substituted in every argument of an external command; see
     * executeCommand.
     */
    private static final String EXECUTABLE_PLACEHOLDER = "$EXECUTABLE";
    private static final String OUTFILE_PLACEHOLDER = "$OUTFILE";
    /**
     * Starts with a space, so it can be appended directly after other options.
     */
    public static final String ADD_OPENS_ARG = " --add-opens java.desktop/sun.awt.windows=ALL-UNNAMED";

    // Serializes runs of external post-processor and code signing commands
    private static final ReentrantLock SIGNING_LOCK = new ReentrantLock();

    /**
     * A null architecture falls to the default branch, so it yields "windows-x64".
     */
    public static String getPlatformName(ExecutableArchitecture executableArchitecture) {
        return switch (executableArchitecture) {
            case X86_32 -> "windows-x32";
            case ARM64 -> "windows-arm64";
            case null, default -> "windows-x64";
        };
    }

    /**
     * Accepts exactly the three names getPlatformName can return.
     */
    public static boolean isWindowsPlatform(String platform) {
        return platform.equals("windows-x64") || platform.equals("windows-x32") || platform.equals("windows-arm64");
    }

    /**
     * Each entry pairs the resource file, whose name carries an architecture suffix, with its
     * plain name. The result holds the library file for index 0 followed by i4jdel.exe, which uses
     * the launcher suffix.
     */
    public static List<NamedFile> getLibraryFiles(ExecutableArchitecture executableArchitecture) {
        File launcherDir = Install4JApplication.getInstance().getResourceDir();
        List<NamedFile> files = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            String filename = Common.getWinLibraryFilename(i);
            files.add(new NamedFile(new File(launcherDir, filename + executableArchitecture.getSuffix()), filename));
        }
        files.add(new NamedFile(new File(launcherDir, "i4jdel.exe" + executableArchitecture.getLauncherSuffix()), "i4jdel.exe"));
        return files;
    }

    public static void buildLauncher(Launcher2 launcher2, ProgressRange progressRange, MediaSetCompiler mediaSetCompiler, InstallerConfigBase installer, List<String> customVmFiles) throws BuildException, InterruptedException, IOException {
        LauncherConfigBase windowsSettings = launcher2.getExecutableSettings();
        windowsSettings.getExecutableConfig().setLauncherIcon(((ArchitectureAware) installer).getArchitecture());

        // The temp file gets ".exe" when needsExecutableSigning is true (a post-processor is
        // configured or the key is a NullSigner, meaning an external command will process it), and
        // ".bin" otherwise.
        File launcherFile = File.createTempFile("launcher", needsExecutableSigning(mediaSetCompiler) ? ".exe" : ".bin", mediaSetCompiler.getOutputDirectory());

        WindowsExeCompiler windowsExeBuilder = createLauncherBuilder(launcher2, progressRange, mediaSetCompiler.getLogger(), mediaSetCompiler, mediaSetCompiler.getFileStore());
        windowsExeBuilder.build(launcherFile, new File(mediaSetCompiler.getOutputDirectory(), "launcher" + launcher2.getId()));
        // Signing happens before the file joins the tree. An $OUTFILE command replaces the file at
        // the same path, so the tree entry added below points at the signed result.
        signExecutable(launcherFile, mediaSetCompiler);

        FileTreeNode fileTreeResolver = ExecutableHelper.resolveExternalFile(launcher2, mediaSetCompiler, mediaSetCompiler.getFileStore());
        ExecutableConfig executableSettings = windowsSettings.getExecutableConfig();
        fileTreeResolver.addEntryPath(executableSettings.getExecutableName(true) + ".exe", launcherFile, null, true);

        String vmOptionsName = executableSettings.getExecutableName(true) + ".vmoptions";
        VmOptionsWriter vmOptionsWriter = new VmOptionsWriter(mediaSetCompiler);
        // The vmoptions path is reported to the caller only when writeOptionsFile returns true.
        if (vmOptionsWriter.writeOptionsFile(fileTreeResolver, launcher2, vmOptionsName, true)) {
            customVmFiles.add(fileTreeResolver.getChild(vmOptionsName).getPath());
        }
    }



    private static WindowsExeCompiler createLauncherBuilder(Launcher2 launcher2, ProgressRange progressRange, Logger defaultLogger, MediaSetCompiler context, FileTreeNode fileStore) {
        Logger logger = defaultLogger;
        // Progress reporting is optional; with a null range, messages go straight to the
        // compiler's logger.
        if (progressRange != null) {
            logger = new FilteringProgressListener(logger, progressRange, true);
        }
        MediaBuilder mediaSet = context.getContext();

        return new WindowsExeCompiler(launcher2,
            ArchiveInputFilter.isBundled(context.getJreBundle()),
            logger, mediaSet, fileStore);
    }

    private static boolean hasPostProcessor(MediaSetCompiler context) {
        InstallerConfigBase installer = context.getProject();
        // A post-processor counts only when it is enabled and its command is non-blank after
        // trimming.
        return installer.isRunPostProcessor() && !installer.getPostProcessor(true).trim().isEmpty();
    }

    private static boolean needsExecutableSigning(MediaSetCompiler context) throws BuildException {
        return hasPostProcessor(context) || context.getContext().getSigningKey(SigningPlatform.WINDOWS,context.getLogger()) instanceof NullSigner;
    }

    private static void runPostProcessor(File file, MediaSetCompiler context) throws BuildException, IOException {
        if (!hasPostProcessor(context)) {
            return;
        }
        InstallerConfigBase installer = context.getProject();
        String postProcessor = "post-processor";
        context.getLogger().info("Running " + postProcessor);
        runExternalCommandLocked(file, context, installer.getPostProcessor(true).trim(), postProcessor, installer.isFailOnPostProcessorError());
    }


    /**
     * The tmpFilename argument carries the command line, not a file name. The lock is held for the
     * whole process run, including waiting for exit, so concurrent builds queue here.
     */
    private static void runExternalCommandLocked(File file, MediaSetCompiler mediaSetCompiler, String tmpFilename, String hint, boolean exitOnError) throws IOException, BuildException {
        SIGNING_LOCK.lock();
        try {
            executeCommand(file, mediaSetCompiler, tmpFilename, hint, exitOnError);
        } finally {
            SIGNING_LOCK.unlock();
        }
    }

    /**
     * Example: with the command "tool --in $EXECUTABLE --out $OUTFILE" and file
     * C:\out\launcher1.exe, the tool gets the original path and a new signedNNN.exe in C:\out.
     * After exit code 0, the original is deleted and the temp file is renamed to
     * C:\out\launcher1.exe.
     */
    private static void executeCommand(File file, MediaSetCompiler mediaSetCompiler, String command, String hint, boolean exitOnError) throws IOException, BuildException {
        File eigenvariablesFile = mediaSetCompiler.getContext().getProjectConfig().getFile();
        File workingDir = null;
        // Without a project file, workingDir stays null, and ProcessBuilder then uses the current
        // directory of this JVM.
        if (eigenvariablesFile != null) {
            workingDir = eigenvariablesFile.getParentFile();
        }
        Logger logger = mediaSetCompiler.getLogger();

        List<String> command2 = new ArrayList<>();
        // The command is split before substitution, so an inserted path containing spaces stays a
        // single argument.
        CommandLineUtil.splitArgs(command2, command);

        String absolutePath = file.getAbsolutePath();
        String tmpPath = file.getAbsolutePath();
        File newFile = null;

        // $OUTFILE gets a fresh temp file that replaces the original file after a successful run
        ListIterator<String> iterator = command2.listIterator();
        while(iterator.hasNext()) {
            String arg = iterator.next();
            if (arg.contains(OUTFILE_PLACEHOLDER)) {
                // Only the MSI case keeps its own suffix. Any other input, including a ".bin"
                // launcher, gets an ".exe" temp file.
                String suffix = absolutePath.endsWith(MSI_EXTENSION) ? MSI_EXTENSION : ".exe";
                newFile = File.createTempFile("signed", suffix, file.getParentFile());
                tmpPath = newFile.getAbsolutePath();
            }
            // The $ is escaped because it is a regex metacharacter in the pattern.
            // quoteReplacement keeps backslashes and $ in Windows paths literal in the
            // replacement.
            iterator.set(arg.replaceAll("\\" + EXECUTABLE_PLACEHOLDER, Matcher.quoteReplacement(absolutePath)).replaceAll("\\" + OUTFILE_PLACEHOLDER, Matcher.quoteReplacement(tmpPath)));
        }

        String cap = StringUtil.capitalize(hint);

        logger.verbose(cap + " command is " + ConsoleFormatter.highlight(CommandLineUtil.toCommandLine(command2.toArray(new String[0]))));

        boolean executionFailed = false;
        try {
            ProcessBuilder pb = new ProcessBuilder(command2).directory(workingDir);
            Process process = pb.start();
            StringBuffer stdoutStderr = new StringBuffer();
            ProcessUtil.readOutput(process, stdoutStderr, false);
            try {
                // A non-zero exit code or an interruption marks the run as failed. Neither throws
                // here; the exitOnError check below decides.
                int i = process.waitFor();
                if (i != 0) {
                    logger.warning(cap + " returned " + i, "postProcessorExitCode");
                    executionFailed = true;
                }
            } catch (InterruptedException e) {
                logger.verbose(cap + " was interrupted");
                executionFailed = true;
                e.printStackTrace();
            }
            if (!stdoutStderr.isEmpty()) {
                // Output goes to the info log only when the failure is about to abort the build;
                // otherwise it is logged verbosely.
                if (exitOnError && executionFailed) {
                    logger.info(stdoutStderr.toString());
                } else {
                    logger.verbose(stdoutStderr.toString());
                }
            }
        } catch (IOException e) {
            logger.warning("Could not run " + hint + ": " + e.getMessage(), "postProcessorNotExecuted");
            executionFailed = true;
        }
        // The original is replaced only after a successful run that used $OUTFILE. On failure the
        // original file is left as it was.
        if (!executionFailed && newFile != null) {
            if (!file.delete()) {
                throw new IOException("Could not delete " + file);
            }
            if (!newFile.renameTo(file)) {
                throw new IOException("Could not rename " + newFile + " to " + file);
            }
        }

        // With exitOnError false, a failed or unstartable command only logs a warning and the
        // build continues.
        if (executionFailed && exitOnError) {
            throw new BuildException(cap + " failed");
        }
    }

    /**
     * The post-processor runs first, so any signature covers the post-processed file. A null
     * certificate chain skips signing, but the post-processor still runs.
     */
    public static void signExecutable(File fileToSign, MediaSetCompiler context) throws BuildException, IOException {
        runPostProcessor(fileToSign, context);

        MediaBuilder compilerData = context.getContext();
        CertificateChain certificateChain = compilerData.getSigningKey(SigningPlatform.WINDOWS, context.getLogger());
        if (certificateChain != null) {
            context.getLogger().info("Signing executable");
            // A NullSigner means signing is delegated to the project's external code-signing
            // command instead of signing in-process.
            if (certificateChain instanceof NullSigner) {
                runCodeSigning(fileToSign, context);
            } else {
                try {
                    DigestType desiredDigestAlgorithm = getDigestAlgorithm(compilerData);
                    // The same digest is set on the chain and passed to PeSigner.
                    certificateChain.setDigestType(desiredDigestAlgorithm);
                    boolean commercialSigning = isCommercialSigning(compilerData);
                    boolean allowAllCertificates = isAllowAllCertificates(compilerData);
                    PeSigner signer = new PeSigner(certificateChain, desiredDigestAlgorithm, commercialSigning,
                        createTimestampService(compilerData), context.getLogger(), allowAllCertificates);
                    signer.sign(fileToSign);
                } catch (Pkcs11Exception e) {
                    throw new BuildException(e);
                }
            }
        }
    }

    public static void runCodeSigning(File fileToSign, MediaSetCompiler context) throws IOException, BuildException {
        // exitOnError is always true here, so a failing code-signing command aborts the build,
        // unlike a post-processor configured not to fail.
        runExternalCommandLocked(fileToSign, context, context.getContext().getProjectConfig().getTemplates().getCodeSigning().getWindowsExecutable(true).trim(), "code signing", true);
    }

    static DigestType getDigestAlgorithm(MediaBuilder compilerData) {
        // "winDigest" wins over "install4j.winDigest", and SHA2 is the default. With neither
        // variable set, the result is DigestType.SHA2.
        return DigestType.fromName(compilerData.getExtensionVariable("winDigest", compilerData.getExtensionVariable("install4j.winDigest", DigestType.SHA2.getName())));
    }

    static boolean isCommercialSigning(MediaBuilder compilerData) {
        return compilerData.getBooleanProperty("commercialSigning", false);
    }

    static SignerConfig createTimestampService(MediaBuilder compilerData) {
        // Test mode allows one attempt; normal builds allow three.
        int maxTries = Install4JApplication.getInstance().isTestMode() ? 1 : 3;
        // The default lists two timestamp service URLs separated by a semicolon. A "timestampUrl"
        // variable replaces the whole list.
        String timestampUrl = compilerData.getExtensionVariable("timestampUrl", "http://timestamp.digicert.com;http://timestamp.globalsign.com/?signature=sha2");
        return new SignerConfig(timestampUrl, compilerData, maxTries);
    }

    public static boolean hasIconImages(List<File> iconImages, Logger log) {
        // An empty list logs a warning and returns false so the standard icon is used; any
        // non-empty list returns true.
        if (iconImages.isEmpty()) {
            String msg = "No icon images have been configured. Using standard icon.\n" +
                "Please add at least an image in the list of icons or use an ICO file.";
            log.warning(msg, "windowsNoIconImages");
            return false;
        }
        return true;
    }

    static void applyVersionInfo(ProjectConfig config, ExecutableConfig template, Application application) {
        VersionInfo versionInfo = template.getVersionInfo();
        versionInfo.setIncluded(true);
        versionInfo.setCompanyName(config.getTemplates().getPublisher(true));
        versionInfo.setLegalCopyright(config.getTemplates().getPublisher(true));
        versionInfo.setFileDescription(config.getTemplates().getName(true));
        versionInfo.setInternalName(config.getTemplates().getShortName(true));
        versionInfo.setProductVersion(config.getTemplates().getVersion(true));
        if (application.isCustomizeVersionInfo()) {
            String trim = application.getVersionInfoCopyright().trim();
            if (!trim.isEmpty()) {
                versionInfo.setLegalCopyright(trim);
            }
            String trim2 = application.getVersionInfoFileDescription().trim();
            if (!trim2.isEmpty()) {
                versionInfo.setFileDescription(trim2);
            }
            String trim3 = application.getVersionInfoInternalName().trim();
            if (!trim3.isEmpty()) {
                versionInfo.setInternalName(trim3);
            }
            String trim4 = application.getVersionInfoFileVersion().trim();
            if (!trim4.isEmpty()) {
                versionInfo.setFileVersion(trim4);
            }
            String trim5 = application.getVersionInfoProductName().trim();
            if (!trim5.isEmpty()) {
                versionInfo.setProductName(trim5);
            }
        }
    }

    static Bitness getBitness(@Nullable final ExecutableArchitecture arch) {
        // Unlike getPlatformName, which treats null as x64, a null architecture here gives
        // UNDEFINED; ARM64 counts as 64-bit.
        return switch (arch) {
            case null -> Bitness.UNDEFINED;
            case X86_32 -> Bitness.BIT32;
            case X86_64, ARM64 -> Bitness.BIT64;
        };
    }

    public static void configureCustomApplication(MediaBuilder context, ApplicationConfig applicationConfig, Launcher2 launcher) {
        CustomApplication application = (CustomApplication) applicationConfig.getOrInstantiateBean();
        ExecutableConfig template = launcher.getExecutableSettings().getExecutableConfig();
        applyVersionInfo(context.getProjectConfig(), template, application);
        // A "customApplicationSingleInstance" property, when set, overrides the application's own
        // single-instance setting.
        template.setSingleInstance(context.getBooleanProperty("customApplicationSingleInstance", application.isSingleInstance()));
    }

    public static ExecutableMode getWindowsExecutableType(Application application) {
        return application.isWindowsConsoleExecutable() ? ExecutableMode.CONSOLE : ExecutableMode.GUI;
    }

    public static boolean isAllowAllCertificates(MediaBuilder compilerData) {
        return compilerData.getBooleanProperty("allowAllCertificates", false);
    }

    @Nullable
    public static ArchiveBuilder.EntryProcessor createSignCallback(MediaSetCompiler buildData) throws BuildException {
        List<String> signingPatterns = buildData.getProjectConfig().getTemplates().getCodeSigning().getWindowsAdditionalBinaries(true);
        if (!signingPatterns.isEmpty()) {
            ArchiveBuilder.EntryProcessor signCallback = null;
            MediaBuilder mediaSet = buildData.getContext();
            Logger logger = buildData.getLogger();
            if (mediaSet.getSigningKey(SigningPlatform.WINDOWS, logger) != null) {
                signCallback = (archiveEntry, buildProgress) -> {
                    String name = archiveEntry.getName();
                    try {
                        if (archiveEntry.getFile().isFile()) {
                            if (SigningFiles.matchesAnyPattern(signingPatterns, archiveEntry)) {
                                signExecutable(SigningFiles.copyForSigning(buildData, archiveEntry), buildData);
                            }
                        }
                    } catch (IOException | RuntimeException e) {
                        logger.info(ConsoleFormatter.faint("Error signing " + name));
                        throw e;
                    } catch (BuildException e) {
                        logger.info(ConsoleFormatter.faint("Error signing " + name));
                        throw new RuntimeException(e);
                    }
                };
            }
            return signCallback;
        }
        return null;
    }

    /**
     * Pairs a file on disk with a separate name; both are fixed at construction and have no
     * setters.
     */
    public static class NamedFile {
        private File file;
        private String name;

        public NamedFile(File file, String name) {
            this.file = file;
            this.name = name;
        }

        public File getFile() {
            return file;
        }

        public String getName() {
            return name;
        }
    }
}
