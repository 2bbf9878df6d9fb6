/*
 * Builds the macOS parts of a media build: launchers, bundle icons, top-level DMG content and the
 * code signers used on them. createLauncher chooses the launcher form and registers its files in
 * the compiler's FileTreeNode store. GUI launchers become app bundles, which createAppBundle
 * creates and signLauncher signs through createFileSigner and embedProvisioningProfile.
 * addTopLevelFiles fills an ArchiveBuilder with files, symlinks and extracted tar content, then
 * adds a .DS_Store for a styled DMG. createBinarySigner returns an entry processor that signs
 * binaries as archive entries are written; the signing options come from properties and extension
 * variables read from the MediaBuilder.
 */
package com.install4j.compiler.macos;

import com.welneria.internal.io.DigestingOutputStream;
import com.welneria.internal.io.FileUtil;
import com.welneria.internal.io.ExtendedPrintWriter;
import com.welneria.internal.util.FileNameUtil;
import com.google.common.primitives.UnsignedLongs;
import com.install4j.Install4JApplication;
import com.install4j.ArchiveInputFilter;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.ArchiveOptions;
import com.install4j.archive.SymlinkArchiveEntry;
import com.install4j.archive.diskimage.DiskImageSigner;
import com.install4j.archive.dmg.image.DmgArchiveOutput;
import com.install4j.archive.dmg.image.FileArchiveEntry;
import com.install4j.archive.dmg.styling.DsStoreWriter;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaSetCompiler;
import com.install4j.compiler.build.ExecutableHelper;
import com.install4j.compiler.build.FileModeRule;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.compiler.build.IconFileResolver;
import com.install4j.compiler.build.SigningFiles;
import com.install4j.compiler.build.VmOptionsWriter;
import com.install4j.compiler.macos.icon.IcnsHelper;
import com.install4j.compiler.unix.UnixLauncherWriter;
import com.install4j.config.Install4JApplicationConfig;
import com.install4j.config.InstallerType;
import com.install4j.config.application.ApplicationConfig;
import com.install4j.config.distribution.FileEntry;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.macos.ArchiveType;
import com.install4j.config.macos.DmgStylingMode;
import com.install4j.config.macos.ExtractedArchive;
import com.install4j.config.macos.MacosArchitecture;
import com.install4j.config.macos.MacosCommonConfig;
import com.install4j.config.macos.SourceFileSetting;
import com.install4j.config.macos.Symlink;
import com.install4j.config.macos.TopLevelFile;
import com.install4j.config.macos.TopLevelFiles;
import com.install4j.launcher.ConsoleFormatter;
import com.install4j.launcher.Logger;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.b.b.classpath.NamedElement;
import com.install4j.launcher2.BuildException;
import com.install4j.launcher2.LauncherFiles;
import com.install4j.runtime.beans.applications.CustomApplication;
import com.install4j.runtime.installer.platform.win32.Common;
import com.install4j.security.DigestType;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.SignerConfig;
import com.install4j.codesign.CodeSigner;
import com.install4j.codesign.CodeSigner2;
import com.install4j.codesign.SigningKeyHolder;
import com.install4j.f.a.signature.CodeDirectory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MacosCompiler {
    public static final String MACOS_PLATFORM = "macos";
    public static final String MACOS_DIR = "macos";
    public static final String MACOSX_PLATFORM = "macosx";
    public static final String ASSETS_CAR_FILE = "Assets.car";
    public static final String EMBEDDED_PROFILE_FILE = "embedded.provisionprofile";

    private static final String CERTS_DIR = "certs";
    public static final String EMPTY_STRING = "";
    public static final String EMPTY_SUFFIX = "";
    public static final String ISO_EXTENSION = "iso";

    /**
     * Shared formatter used only by getVolumeDate to turn the build start time into the volume
     * date text.
     */
    private static final SimpleDateFormat VOLUME_DATE_FORMAT = new SimpleDateFormat(EMPTY_STRING);
    /**
     * Reference header that createFileEntry compares with the first 16 bytes of a file to decide
     * whether the entry gets the magic-header flag.
     */
    private static final byte[] EMPTY_BYTES = {};
    /**
     * Source of volume ids when getVolumeId has no fixed id to use, or cannot parse the one it
     * has.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * GUI mode builds and signs an app bundle and returns its executable. Other modes build either
     * a shell launcher (macLauncherScripts) or a plist-based launcher, register it at the relative
     * executable path, and write a vmoptions file. Only the non-GUI path adds that vmoptions path
     * to mediaResourceConfig. Any IOException comes back wrapped in a BuildException.
     */
    @NotNull
    public static File createLauncher(Launcher2 bean, final MacCompilerContext ctx, SigningKeyHolder keyHolder, List<String> mediaResourceConfig, Map<String, String> bundleMode) throws BuildException {
        final ExecutableConfig esb = bean.getExecutableSettings().getExecutableConfig();

        MediaSetCompiler compiler = ctx.getCompilerConfig();
        MediaBuilder mediaBuilder = compiler.getContext();

        // Adhoc signing defaults to on, so a GUI bundle is signed even without a key holder unless
        // macSignAdhoc is set to false.
        boolean isAdhocSigning = isAdhocSigning(mediaBuilder);

        try {
            final FileTreeNode fileStore = compiler.getFileStore();
            String relExePath = ExecutableHelper.getExecutablePath(bean, compiler);
            // The vmoptions file sits next to the executable, e.g. "bin/app" gives
            // "bin/app.vmoptions".
            String vmOptionsPath = relExePath + ".vmoptions";
            File launcherFile;
            if (esb.getMode() == ExecutableMode.GUI) {
                String bundleName;
                String vmOptionsDstPath;
                if (bean.isUseCustomMacosExecutableName()) {
                    bundleName = bean.getCustomMacosExecutableName(true);
                    vmOptionsDstPath = bean.resolveMacosExecutableName(true, false);

                    // Records for the caller two full paths of this launcher that differ only in
                    // the last flag passed to buildFullPath; it is written only when a custom
                    // macOS executable name is used.
                    bundleMode.put(bean.buildFullPath(true, compiler, false, true), bean.buildFullPath(true, compiler, false, false));
                } else {
                    bundleName = esb.getExecutableName(true);
                    vmOptionsDstPath = esb.resolveExecutableName(true, false);
                }

                MacOsBundleBuilder appBundle = createAppBundle(bundleName, vmOptionsDstPath, bean, ctx, fileStore, false, ExecutableRole.LAUNCHER);
                // Signing runs after createAppBundle so the bundle contents and icons it covers
                // are already in place.
                signLauncher(appBundle, keyHolder, isAdhocSigning);

                VmOptionsWriter vmOptionsWriter = new VmOptionsWriter(compiler);
                // In GUI mode the existing options file at vmOptionsPath is only adapted, not
                // created via writeOptionsFile, and nothing is added to mediaResourceConfig.
                vmOptionsWriter.adaptForCrossPlatform(compiler.getFileStore(), vmOptionsPath, false);

                launcherFile = appBundle.getExecutableFile();
            } else {
                // With macLauncherScripts off (the default) a non-GUI launcher is built from the
                // plist builder rather than as a Unix shell script.
                if (mediaBuilder.getBooleanProperty("macLauncherScripts", false)) {
                    UnixLauncherWriter writer = new UnixLauncherWriter(bean, compiler);
                    launcherFile = writer.createLauncher(compiler.getOutputDirectory());

                    // A .command wrapper is made only for console mode when
                    // macGenerateCommandFiles is set.
                    if (esb.getMode() == ExecutableMode.CONSOLE && mediaBuilder.getBooleanProperty("macGenerateCommandFiles", false)) {
                        String commandExePath = relExePath + ".command";
                        // The wrapper changes to its own directory and runs the launcher by its
                        // base name, e.g. relExePath "bin/tool" runs "./tool" from inside bin.
                        File commandFile = File.createTempFile("mac", ".command", compiler.getOutputDirectory());
                        try (ExtendedPrintWriter printWriter = new ExtendedPrintWriter(new FileWriter(commandFile))) {
                            printWriter.println("cd \"`dirname \"$0\"`\"");
                            printWriter.println("./" + new File(relExePath).getName());
                        }
                        // The wrapper is stored at relExePath + ".command" with the same Unix mode
                        // as the launcher.
                        fileStore.addEntryPath(commandExePath, commandFile, null, true).setTree(new FileEntry(mediaBuilder.getProjectConfig(), bean.getUnixMode()));
                    }
                } else {
                    MacosLauncherPlistBuilder macLauncherConfig = new MacosLauncherPlistBuilder(bean, ctx);
                    launcherFile = macLauncherConfig.createLauncherFile(keyHolder, isAdhocSigning);
                }

                // Both non-GUI variants end up stored under the same relative executable path.
                fileStore.addEntryPath(relExePath, launcherFile, null, true).setTree(new FileEntry(mediaBuilder.getProjectConfig(), bean.getUnixMode()));

                final VmOptionsWriter vmOptionsWriter = new VmOptionsWriter(compiler);
                // Only when an options file was actually written is its path reported to the
                // caller.
                final boolean vmOptionsFileCreated = vmOptionsWriter.writeOptionsFile(compiler.getFileStore(), bean, vmOptionsPath, false);
                if (vmOptionsFileCreated) {
                    mediaResourceConfig.add(vmOptionsPath);
                }
            }
            return launcherFile;
        } catch (IOException e) {
            throw new BuildException(e);
        }
    }

    /**
     * Does nothing when there is no key holder and adhoc signing is off. A null key holder with
     * adhoc on is logged as "(adhoc)". The provisioning profile is embedded before buildPackage so
     * it is registered with the signer as a resource.
     */
    private static void signLauncher(MacOsBundleBuilder appBundle, SigningKeyHolder keyHolder, boolean isAdhocSigning) throws BuildException, IOException {
        if (keyHolder != null || isAdhocSigning) {
            appBundle.getTarget().getLogger().info("Signing launcher" + (keyHolder == null ? " (adhoc)" : ""));
            CodeSigner2 signer = createFileSigner(appBundle);
            embedProvisioningProfile(appBundle, signer);
            appBundle.buildPackage(keyHolder, signer, false);
        }
    }

    /**
     * An empty macProvisionProfile skips embedding. Otherwise the path is resolved against the
     * project, a missing file fails the build, and the profile is added to Contents under
     * EMBEDDED_PROFILE_FILE and registered with the signer for V2 scope only.
     */
    private static void embedProvisioningProfile(MacOsBundleBuilder appBundle, CodeSigner2 signer) throws BuildException, IOException {
        MediaBuilder mediaBuilder = appBundle.getTarget().getContext();
        String profile = mediaBuilder.getExtensionVariable("macProvisionProfile", EMPTY_STRING);
        if (!profile.isEmpty()) {
            File profileFile = LauncherFiles.resolveFile(profile, mediaBuilder.getProjectConfig());
            if (!profileFile.isFile()) {
                throw new BuildException("Provisioning Profile " + profileFile + " not found.");
            }
            appBundle.getContentsDir().addEntry(EMBEDDED_PROFILE_FILE, profileFile);
            signer.addResource(profileFile, EMBEDDED_PROFILE_FILE, CodeSigner2.SignatureScope.V2);
        }
    }

    /**
     * A non-embedded bundle puts its executable in the store returned by
     * ExecutableHelper.resolveExternalFile, while an embedded one uses the given store. Icon files
     * then go under the bundle's resource path for embedded bundles and under the store's root
     * directory node otherwise.
     */
    public static MacOsBundleBuilder createAppBundle(String bundleName, String executableName, Launcher2 bean, MacCompilerContext ctx, FileTreeNode fileStore, boolean embedded, ExecutableRole bundleType) throws IOException, BuildException {
        MacOsBundleBuilder appBundle = new MacOsBundleBuilder(bundleName, executableName, MacOsBundleBuilder.bundleTypeOf(embedded), bean, ctx, bundleType);
        MediaSetCompiler compiler = ctx.getCompilerConfig();

        FileTreeNode executableFileStore = fileStore;
        if (!embedded) {
            executableFileStore = ExecutableHelper.resolveExternalFile(bean, compiler, fileStore);
        }
        appBundle.create(executableFileStore, compiler.getFileStore());

        FileTreeNode resourceFileStore = embedded ? fileStore.getOrCreateDirectory(appBundle.getAppResourcesPath() + EMPTY_STRING) : fileStore.getOrCreateDirectory(EMPTY_STRING);

        ExecutableHelper.forEachIconFile(bean, true, resourceFileStore::addEntry);
        return appBundle;
    }

    /**
     * Picks the bundle icon in order. A non-blank custom ICNS path comes first, then an ICNS
     * generated from the custom image files into a temp file, then the default icon stored as
     * "app.icns". A custom icon goes into the executable directory, named after the executable
     * with dots and spaces handled per the template settings. A companion file found by
     * findIconFile is added at the resource root. Returns the node of the added icon.
     */
    static FileTreeNode addBundleIcon(ApplicationConfig applicationConfig, FileTreeNode fileStore, MacCompilerContext ctx) throws IOException {
        CustomApplication bean = (CustomApplication)applicationConfig.getOrInstantiateBean();
        File icon = null;
        if (bean.isUseCustomIcon()) {
            String iconFilePath = applicationConfig.getCustomIcnsFile(true);
            // A path of only whitespace counts as unset and falls through to the image-file list.
            if (!iconFilePath.trim().isEmpty()) {
                icon = LauncherFiles.resolveFile(applicationConfig.getCustomIcnsFile(true), applicationConfig);
            } else {
                List<File> sourceFiles = IconFileResolver.resolve(bean.getCustomIconImageFiles(), applicationConfig);
                // An empty image list leaves icon null, so the default icon is used.
                if (!sourceFiles.isEmpty()) {
                    icon = File.createTempFile("gen", ".icns", ctx.getOutputDirectory());
                    addIconImages(icon, sourceFiles, ctx);
                }
            }
        }
        FileTreeNode resourceFileStore = fileStore.getOrCreateDirectory(EMPTY_STRING);
        if (icon != null) {
            Install4JApplicationConfig appIdConfig = ctx.getContext().getProjectConfig().getTemplates();
            String escapedAppId = FileNameUtil.replaceWithUnderscores(bean.getExecutableName(), appIdConfig.isConvertDotsToUnderscores(), appIdConfig.isConvertSpacesToUnderscores());
            FileTreeNode icnsFileStore = resourceFileStore.getOrCreateDirectory(bean.getUsedExecutableDirectory());
            FileTreeNode result = icnsFileStore.addEntry(escapedAppId + ".icns", icon);

            File assetsCar = findIconFile(icon);
            if (assetsCar != null) {
                resourceFileStore.addEntry(ASSETS_CAR_FILE, assetsCar);
            }
            return result;
        } else {
            return resourceFileStore.addEntry("app.icns", MacOsBundleBuilder.getDefaultIcon());
        }
    }

    @Nullable
    public static File findIconFile(File iconFile) {
        String iconPath = iconFile.getPath();
        int extPos = iconPath.lastIndexOf(".");
        if (extPos > -1) {
            File iconFile2 = new File(iconPath.substring(0, extPos) + EMPTY_SUFFIX);
            if (iconFile2.exists()) {
                return iconFile2;
            }
        }

        File assetsFile = new File(iconFile.getParentFile(), ASSETS_CAR_FILE);
        if (assetsFile.exists()) {
            return assetsFile;
        }
        return null;
    }

    /**
     * The certificates directory lives under the macOS temp directory that getMacosFile also uses.
     */
    public static File getCertsDirectory() {
        return new File(MediaBuilder.getTempFile(MACOS_DIR), CERTS_DIR);
    }

    /**
     * The signer covers the bundle's Contents directory, using the digest list for Mach-O files.
     * The Resources directory is sealed in both signature scopes; vmoptions.txt is sealed for V2
     * only and only if Contents holds it.
     */
    static CodeSigner2 createFileSigner(MacOsBundleBuilder appBundle) throws IOException {
        CodeSigner2 fileSigner = new CodeSigner2(appBundle.getContentsDir(), appBundle.getTarget().getOutputDirectory(), getDigests(appBundle.getTarget(), true));
        fileSigner.addResource(appBundle.getResourcesDir(), "Resources", CodeSigner2.SignatureScope.BOTH);
        FileTreeNode vmOptionsNode = appBundle.getContentsDir().getChild("vmoptions.txt");
        if (vmOptionsNode != null) {
            fileSigner.addResource(vmOptionsNode.getFile(), "vmoptions.txt", CodeSigner2.SignatureScope.V2);
        }

        return fileSigner;
    }

    /**
     * Processes items in configured order. A TopLevelFile becomes a file entry with its octal
     * mode, and a directory or missing path only logs a warning. A Symlink becomes a symlink
     * entry, and an ExtractedArchive is unpacked by addTopLevelArchive. Other item types are
     * ignored. The sign flag is used only for the .DS_Store written afterwards.
     */
    static void addTopLevelFiles(TopLevelFiles topLevelFiles, MacCompilerContext ctx, ArchiveBuilder archive, ArchiveType archiveType, boolean sign) throws IOException, InterruptedException {
        Logger logger = ctx.getLogger();

        for (NamedElement link : topLevelFiles.getItems()) {
            if (link instanceof TopLevelFile topLevelFile) {
                File topLevelFileFile = getTopLevelArchiveFile(topLevelFile);
                if (topLevelFileFile.isFile()) {
                    // The mode string is read as octal, e.g. "755" becomes 493.
                    archive.addEntry(createFileEntry(
                            topLevelFile.getName(true),
                            FileModeRule.parseOctalMode(topLevelFile.getEffectiveMode()),
                            topLevelFileFile));
                } else if (topLevelFileFile.isDirectory()) {
                    logger.warning("Top level file " + topLevelFileFile + " is a directory.", "macosTopLevelFileIsDirectory");
                } else {
                    logger.warning("Top level file " + topLevelFileFile + " does not exist.", "macosMissingTopLevelFile");
                }
            } else if (link instanceof Symlink) {
                // Symlinks always get mode 0777, i.e. all permission bits, and point at the
                // configured target.
                archive.addEntry(new SymlinkArchiveEntry(link.getName(true), 0777, ((Symlink) link).getTarget(true)));
            } else if (link instanceof ExtractedArchive) {
                addTopLevelArchive((ExtractedArchive) link, ctx, archive);
            }
        }

        // Styling needs both the DMG archive type and a builder that is actually a
        // DmgArchiveOutput, plus a styling mode other than NONE.
        if (archiveType == ArchiveType.DMG) {
            if (archive instanceof DmgArchiveOutput) {
                DmgArchiveOutput dmgArchive = (DmgArchiveOutput) archive;
                DmgStylingMode dmgStylingMode = ctx.getInstallerConfig().getDmgStylingMode();
                if (dmgStylingMode != DmgStylingMode.NONE) {
                    boolean successfulAdded = DsStoreWriter.addDsStore(dmgArchive, sign, ctx);
                    if (successfulAdded) {
                        logger.verbose("Adding .DS_Store for DMG styling");
                    }
                }
            }
        }
    }

    @NotNull
    private static ArchiveEntry2 createFileEntry(String name, int mode, File topLevelFileFile) throws IOException {
        FileArchiveEntry fileEntry = new FileArchiveEntry(name, mode, topLevelFileFile);
        if (topLevelFileFile.isFile() && topLevelFileFile.length() > 16) {
            // The length check above makes 16 bytes available, so readNBytes returns a full header
            // unless the file changes meanwhile.
            try (InputStream in = Files.newInputStream(topLevelFileFile.toPath())) {
                if (Arrays.equals(in.readNBytes(16), EMPTY_BYTES)) {
                    fileEntry.setMagicHeader(true);
                }
            }
        }
        return fileEntry;
    }

    /**
     * Unpacks the tar into a fresh temp directory under the output directory, building entries
     * while extracting, then adds them to the archive in tar order. A missing archive only logs a
     * warning.
     */
    private static void addTopLevelArchive(ExtractedArchive topLevelArchive, MacCompilerContext ctx, ArchiveBuilder archive) throws IOException, InterruptedException {
        Logger logger = ctx.getLogger();
        final File topLevelFileFile = getTopLevelArchiveFile(topLevelArchive);
        if (topLevelFileFile.exists()) {
            logger.info("Extracting archive " + ConsoleFormatter.highlight(topLevelFileFile.getPath()) + " with DMG top-level files");
            // createTempFile reserves a unique name; deleting it and calling mkdir turns that name
            // into an empty directory.
            final File extractedArchive = File.createTempFile("extractedArchive", EMPTY_STRING, ctx.getOutputDirectory());
            extractedArchive.delete();
            //noinspection ResultOfMethodCallIgnored
            extractedArchive.mkdir();

            List<ArchiveEntry> archiveEntries = new ArrayList<>();
            extractTarFile(
                    topLevelFileFile,
                    extractedArchive,
                    entry -> {
                        String name = entry.getName();
                        // Skips entries whose name contains "/._", e.g. "dir/._icon"; a root-level
                        // "._icon" has no slash before it and is kept.
                        if (name.contains("/._")) {
                            return null;
                        }

                        // Symlinks keep their tar mode and link name and are not written to disk.
                        // Every other entry, directories included, becomes a file entry pointing
                        // into the extraction directory.
                        if (entry.isSymbolicLink()) {
                            archiveEntries.add(new SymlinkArchiveEntry(name, entry.getMode(), entry.getLinkName()));
                        } else {
                            archiveEntries.add(createFileEntry(name, entry.getMode(), new File(extractedArchive, name)));
                        }
                        // Returning the unchanged name makes extractTarFile write the data at the
                        // same path the entry refers to.
                        return name;
                    });

            for (ArchiveEntry entry : archiveEntries) {
                logger.verbose("Adding top-level file " + ConsoleFormatter.highlight(entry.getName()));
                archive.addEntry(entry);
            }
        } else {
            logger.warning("Top level archive " + topLevelFileFile + " does not exist.", "macosMissingTopLevelArchive");
        }
    }

    /**
     * Extracts a tar or tar.gz file. The mapper names the extracted path of each entry; null skips
     * it. Only regular files are written, directories are created as needed.
     */
    private static void extractTarFile(File archiveFile, File targetDir, TarEntryMapper mapper) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(archiveFile));
        // The input is unzipped only when isGzipFile sees the gzip magic bytes; otherwise it is
        // read as a plain tar.
        try (TarArchiveInputStream tarIn = new TarArchiveInputStream(isGzipFile(archiveFile) ? new GZIPInputStream(in) : in)) {
            for (org.apache.commons.compress.archivers.tar.TarArchiveEntry entry = tarIn.getNextEntry(); entry != null; entry = tarIn.getNextEntry()) {
                String name = mapper.map(entry);
                if (name != null) {
                    File file = FileUtil.resolveInside(targetDir, name);
                    if (entry.isDirectory()) {
                        file.mkdirs();
                    } else if (entry.isFile()) {
                        // Parent directories are created because a tar may list a file before, or
                        // without, its directory entry.
                        file.getParentFile().mkdirs();
                        // Copying from tarIn reads only the current entry's data. With
                        // REPLACE_EXISTING, duplicate names overwrite earlier ones, so the last
                        // one wins.
                        Files.copy(tarIn, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Gives the relative extraction path for an entry, or null to skip it. It may throw
     * IOException because the mapper in addTopLevelArchive builds entries with createFileEntry.
     */
    private interface TarEntryMapper {
        @Nullable
        String map(org.apache.commons.compress.archivers.tar.TarArchiveEntry entry) throws IOException;
    }

    @NotNull
    private static File getTopLevelArchiveFile(SourceFileSetting topLevelArchive) {
        return LauncherFiles.resolveFile(topLevelArchive.getSourcePath(true), topLevelArchive);
    }

    /**
     * Checks for the two gzip magic bytes 0x1f 0x8b. A file shorter than two bytes (read returns
     * -1) or a read error yields false.
     */
    private static boolean isGzipFile(File topLevelFileFile) {
        try (InputStream in = Files.newInputStream(topLevelFileFile.toPath())) {
            int b1 = in.read();
            int b2 = in.read();
            return b1 == 0x1f && b2 == 0x8b;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Uses the fixed volume id from the templates when the top-level files contain a .DS_Store or
     * the build is reproducible. The id is parsed as unsigned hex, e.g. "1A" gives 26 and
     * "FFFFFFFFFFFFFFFF" gives -1 as a signed long. An unparsable id logs a warning and falls back
     * to a random one.
     */
    static long getVolumeId(MacCompilerContext ctx) {
        if (hasDsStoreEntry(ctx) || ctx.getContext().getProjectConfig().getFileSettings().isReproducible()) {
            String volumeId = ctx.getContext().getProjectConfig().getTemplates().getMacVolumeId(true);
            try {
                return UnsignedLongs.parseUnsignedLong(volumeId, 16);
            } catch (NumberFormatException e) {
                ctx.getLogger().warning("Volume id " + volumeId + " cannot be parsed.", "volumeIdNotParsable");
            }
        }
        return RANDOM.nextLong();
    }

    /**
     * True when any top-level item is named ".DS_Store", or an extracted archive contains an entry
     * with exactly that name. A nested "dir/.DS_Store" does not match. An archive that is missing
     * or fails to read counts as false for that item.
     */
    private static boolean hasDsStoreEntry(MacCompilerContext ctx) {
        return ctx.getInstallerConfig().getTopLevelFiles().getItems().stream().anyMatch(item -> {
            if (item instanceof ExtractedArchive) {
                File topLevelFileFile = getTopLevelArchiveFile((ExtractedArchive) item);
                if (topLevelFileFile.isFile()) {
                    try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(topLevelFileFile))) {
                        TarArchiveInputStream tarArchive = new TarArchiveInputStream(isGzipFile(topLevelFileFile) ? new GZIPInputStream(is) : is);
                        org.apache.commons.compress.archivers.tar.TarArchiveEntry tarEntry = tarArchive.getNextEntry();
                        while (tarEntry != null) {
                            if (tarEntry.getName().equals(".DS_Store")) {
                                return true;
                            }
                            tarEntry = tarArchive.getNextEntry();
                        }
                    } catch (Exception e) {
                        return false;
                    }
                }
            } else {
                // Covers every non-archive item, plain files and symlinks alike.
                return item.getName(true).equals(".DS_Store");
            }
            return false;
        });
    }

    @Nullable
    public static DiskImageSigner createDmgSigner(SigningKeyHolder keyHolder, String bundleIdentifier, MacCompilerContext context) throws BuildException {
        if (keyHolder == null) {
            return null;
        }

        try {
            final CodeSigner signer = createCodeSigner(keyHolder, context, false, null, true);
            signer.setIdentifier(bundleIdentifier);
            return new DiskImageSigner() {
                // State shared between wrapOutputStream and sign; each wrap call replaces it, so
                // sign uses the digest of the most recently wrapped stream.
                private MessageDigest messageDigest = null;

                @Override
                public byte[] sign(long contentLength) throws IOException {
                    try {
                        context.getLogger().info("Signing DMG");
                        // digest() finishes the hash over everything written so far and resets it.
                        return signer.signSegment(contentLength, messageDigest.digest());
                    } catch (Pkcs11Exception e) {
                        throw new IOException(e);
                    }
                }

                @Override
                public OutputStream wrapOutputStream(OutputStream out) throws IOException {
                    try {
                        // The hash algorithm follows the primary signer so the digest matches what
                        // signSegment expects.
                        messageDigest = MessageDigest.getInstance(signer.getPrimarySigner().getAlgorithm());
                        return new DigestingOutputStream(out, messageDigest);
                    } catch (NoSuchAlgorithmException e) {
                        throw new IOException(e);
                    }
                }

                @Override
                public String getTeamId() {
                    return signer.getTeamId();
                }
            };
        } catch (Pkcs11Exception e) {
            throw new BuildException(e);
        }
    }

    /**
     * Builds a signer from the key holder, the digest list and a code digest (macSignatureDigest,
     * default SHA2). It also takes the timestamp setup, the notarization and installer flags, the
     * team id, a code directory feature from macCodeDirectoryVersion and a property lookup.
     * Optional features are then set from boolean properties.
     */
    public static CodeSigner createCodeSigner(@Nullable SigningKeyHolder keyHolder, MacCompilerContext compilerContext, boolean withMachos, @Nullable String uniqueId, boolean signMandatoryResources) throws Pkcs11Exception, BuildException {
        MediaBuilder mediaBuilder = compilerContext.getContext();
        List<DigestType> digests = getDigests(compilerContext, withMachos);
        DigestType codeDigest = DigestType.fromName(mediaBuilder.getExtensionVariable("macSignatureDigest", DigestType.SHA2.getName()));

        CodeSigner codeSigner = new CodeSigner(
                keyHolder,
                digests,
                codeDigest,
                createTimestampService(mediaBuilder),
                isNotarizationPrepared(mediaBuilder),
                compilerContext.getInstallerConfig().isEnabled(),
                getTeamId(mediaBuilder),
                uniqueId,
                CodeDirectory.CodeDirectoryFeature.fromName(mediaBuilder.getExtensionVariable("macCodeDirectoryVersion", null)),
                signMandatoryResources,
                compilerContext.getCompilerConfig().getLogger(),
                mediaBuilder::getBooleanProperty
        );

        codeSigner.setRequirementsEnabled(mediaBuilder.getBooleanProperty("macEnhancedRequirements", false));
        codeSigner.setForceAlternates(mediaBuilder.getBooleanProperty("macForceAgileHashes", false));
        // The default is the signer's own current setting, so leaving macEntitlementsForLibraries
        // unset keeps it unchanged.
        codeSigner.setHardenedRuntime(mediaBuilder.getBooleanProperty("macEntitlementsForLibraries", codeSigner.isHardenedRuntime()));
        // Embedding the Info.plist in the signature defaults to whether the installer config is
        // enabled.
        codeSigner.embedInfoPlist(mediaBuilder.getBooleanProperty("macSignEmbeddedInfoPlist", compilerContext.getInstallerConfig().isEnabled()));

        return codeSigner;
    }

    /**
     * Null when macTeamId is not set.
     */
    static String getTeamId(MediaBuilder mediaBuilder) {
        return mediaBuilder.getExtensionVariable("macTeamId", null);
    }

    /**
     * Defaults to false; when set, default-binary signing adds a launch constraint naming the team
     * id.
     */
    static boolean isRestrictJre(MediaBuilder context) {
        return context.getBooleanProperty("macRestrictJre", false);
    }

    /**
     * Defaults to true; when false, createBinarySigner returns no processor at all.
     */
    public static boolean isNotarizationPrepared(MediaBuilder context) {
        return context.getBooleanProperty("prepareNotarization", true);
    }

    static boolean isAdhocSigning(MediaBuilder context) {
        return context.getBooleanProperty("macSignAdhoc", true);
    }

    /**
     * When macTimestamp is on (the default), the service URL comes from macTimestampUrl, with one
     * attempt in test mode and three otherwise. When off, the config carries a null URL.
     */
    static SignerConfig createTimestampService(MediaBuilder context) {
        if (context.getBooleanProperty("macTimestamp", true)) {
            int maxAttempts = Install4JApplication.getInstance().isTestMode() ? 1 : 3;
            String url = context.getExtensionVariable("macTimestampUrl", "http://timestamp.apple.com/ts01");
            return new SignerConfig(url, context, maxAttempts);
        } else {
            return new SignerConfig(null, 1, 3);
        }
    }

    /**
     * macDigest defaults to the SHA2 name. For Mach-O signing, macDigestMacho may override it and
     * falls back to the macDigest value, so with neither set both lists come out as SHA2.
     */
    public static List<DigestType> getDigests(MacCompilerContext context, boolean withMacho) {
        String digestProperty = context.getContext().getExtensionVariable("macDigest", DigestType.SHA2.getName());
        if (withMacho) {
            digestProperty = context.getContext().getExtensionVariable("macDigestMacho", digestProperty);
        }
        return DigestType.parseList(digestProperty);
    }

    /**
     * Files are placed in the macos subdirectory of the MediaBuilder temp area.
     */
    public static File getMacosFile(@NotNull String filename) {
        return MediaBuilder.getTempFile(MACOS_DIR + "/" + filename);
    }

    public static File getMacosRoot() {
        return getMacosFile(EMPTY_STRING);
    }

    /**
     * Always two files, for library indices 0 and 1 from Common.getMacLibraryFilename.
     */
    public static List<File> getMacLibraryFiles() {
        List<File> macLibraryFiles = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            macLibraryFiles.add(getMacosFile(Common.getMacLibraryFilename(i)));
        }
        return macLibraryFiles;
    }

    /**
     * Leaves the filter unchanged for JRE names not starting with "macos-". Otherwise scans the
     * gzipped bundle for "Contents/Home/bin/java" to pick the prefix to strip: "Contents/Home/" if
     * found, else "Contents/Home/jre/". The bundle is always read as gzip, and read errors become
     * a BuildException.
     */
    public static ArchiveOptions.EntryFilter relativizeJreBundle(ArchiveOptions.EntryFilter entryMapper, ArchiveInputFilter targetFile) throws BuildException {
        if (!targetFile.getJreName().startsWith("macos-")) {
            return entryMapper;
        }

        String contentHomePrefix;

        try {
            boolean jreRoot = true;
            TarArchiveInputStream is = new TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(targetFile.getFile()))));
            try {
                for (org.apache.commons.compress.archivers.tar.TarArchiveEntry tarEntry = is.getNextEntry(); tarEntry != null; tarEntry = is.getNextEntry()) {
                    if (tarEntry.getName().equals("Contents/Home/bin/java")) {
                        jreRoot = false;
                        break;
                    }
                }
            } finally {
                is.close();
            }
            if (jreRoot) {
                contentHomePrefix = "Contents/Home/jre/";
            } else {
                contentHomePrefix = "Contents/Home/";
            }
        } catch (IOException e) {
            throw new BuildException("macOS JRE bundle could not be read: " + e, e);
        }

        final String prefix = contentHomePrefix;
        final int prefixLength = prefix.length();
        // The returned filter maps each path through the given filter first, then strips the
        // prefix. E.g. "Contents/Home/lib/modules" with prefix "Contents/Home/" gives
        // "lib/modules". Paths outside the prefix return null.
        return path -> {
            String mappedPath = entryMapper.check(path);
            // The length test drops the bare prefix directory itself, which would otherwise map to
            // an empty path.
            if (mappedPath != null && mappedPath.length() > prefixLength && mappedPath.startsWith(prefix)) {
                return mappedPath.substring(prefixLength);
            }
            return null;
        };
    }

    /**
     * Matches names ending in ".dylib" or ".jnilib", versioned names like "libfoo.dylib.1", names
     * ending with EMPTY_SUFFIX, and any entry with an execute bit set. E.g. mode 0755 & 0111 is
     * nonzero, while 0644 gives 0.
     */
    static Predicate<ArchiveEntry2> dylibFilter() {
        return entry -> {
            String name = entry.getName();
            boolean represents = name.endsWith(".dylib") || name.contains(".dylib.") || name.endsWith(".jnilib");
            represents = represents || name.endsWith(EMPTY_SUFFIX);
            int executablePermissions = 0111;
            if ((entry.getMode() & executablePermissions) != 0) {
                represents = true;
            }
            return represents;
        };
    }

    /**
     * Patterns come from the additional-binaries setting. An entry is accepted only if its
     * canonical file is not in explicitFiles, so that set must hold canonicalized files for the
     * check to hit.
     */
    static Predicate<ArchiveEntry2> createExcludedFileFilter(final MediaBuilder context, @Nullable final String externalFilesPrefix, final Set<File> explicitFiles) {
        List<String> names = context.getProjectConfig().getTemplates().getCodeSigning().getMacAdditionalBinaries(true);
        return entry -> {
            File file = entry.getFile();
            return !explicitFiles.contains(FileUtil.canonicalize(file)) && matchesFileFilter(context, externalFilesPrefix, names, entry);
        };
    }

    /**
     * Accepts entries that match the searched-jars patterns and are not in an excluded directory.
     */
    static Predicate<ArchiveEntry2> createIncludedFileFilter(final MediaBuilder context, @Nullable final String externalFilesPrefix) {
        List<String> names = context.getProjectConfig().getTemplates().getCodeSigning().getMacSearchedJars();
        return entry -> matchesFileFilter(context, externalFilesPrefix, names, entry);
    }

    static boolean matchesFileFilter(MediaBuilder context, @Nullable String externalFilesPrefix, List<String> names, ArchiveEntry2 entry) {
        return !isExcludedFile(context, externalFilesPrefix, entry) && SigningFiles.matchesAnyPattern(names, entry);
    }

    /**
     * Nothing is excluded when there is no prefix or no excluded directories. The prefix gets a
     * trailing "/" unless empty, and only entries under it are tested. One internal
     * ".i4j_external_" or ".i4j_fileset_" directory is dropped before a plain string-prefix test.
     * E.g. prefix "lib" and entry "lib/.i4j_external_3/jre/bin/java" leave "jre/bin/java", which
     * exclude name "jre" matches.
     */
    private static boolean isExcludedFile(MediaBuilder context, @Nullable String externalFilesPrefix, ArchiveEntry2 entry) {
        final List<String> excludeNames = context.getProjectConfig().getTemplates().getCodeSigning().getMacExcludedDirs();
        if (externalFilesPrefix == null || excludeNames.isEmpty()) {
            return false;
        }

        if (!externalFilesPrefix.isEmpty() && !externalFilesPrefix.endsWith("/")) {
            externalFilesPrefix = externalFilesPrefix + "/";
        }
        String entryName = entry.getName();
        if (entryName.startsWith(externalFilesPrefix)) {
            String trailingName = entryName.substring(externalFilesPrefix.length());

            // entries of external files and file sets start with an internal directory that is skipped here
            if (trailingName.startsWith(".i4j_external_") || trailingName.startsWith(".i4j_fileset_")) {
                int slashPos = trailingName.indexOf('/');
                if (slashPos > -1) {
                    trailingName = trailingName.substring(slashPos + 1);
                }
            }

            for (String excludeName : excludeNames) {
                // Backslashes in configured names become slashes so Windows-style entries compare
                // against archive paths.
                if (trailingName.startsWith(excludeName.replace('\\', '/'))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nullable
    static ArchiveBuilder.EntryProcessor signBinaries(final MacCompilerContext context, final Predicate<ArchiveEntry2> fileFilter, final Predicate<ArchiveEntry2> binaryFilter) throws BuildException {
        return createBinarySigner(context, fileFilter, binaryFilter, false);
    }

    @Nullable
    static ArchiveBuilder.EntryProcessor signDefaultBinaries(final MacCompilerContext context) throws BuildException {
        return createBinarySigner(context, entry -> false, dylibFilter(), true);
    }

    @Nullable
    private static ArchiveBuilder.EntryProcessor createBinarySigner(final MacCompilerContext context, final Predicate<ArchiveEntry2> fileFilter, final Predicate<ArchiveEntry2> binaryFilter, final boolean withMacho) throws BuildException {
        ArchiveBuilder.EntryProcessor processor = null;
        final MediaBuilder mediaBuilder = context.getContext();
        if (isNotarizationPrepared(mediaBuilder)) {
            final MediaSetCompiler compiler = context.getCompilerConfig();
            final Logger logger = compiler.getLogger();
            final SigningKeyHolder keyHolder = mediaBuilder.notarize(context.getInstallerConfig(), logger);
            if (keyHolder != null) {
                processor = (entry, newFilePath) -> {
                    String entryName = entry.getName();
                    try {
                        if (entry.getFile() != null && entry.getFile().isFile()) {
                            // A ".class" entry always goes to the search branch, even if the
                            // binary filter would accept it.
                            if (entryName.endsWith(".class") || !binaryFilter.test(entry)) {
                                if (fileFilter.test(entry)) {
                                    ArchiveEntry2 delegatedEntry = entry;
                                    File plainFile = null;
                                    if (newFilePath != null) {
                                        final Map<?, ?> compiledFiles = compiler.getCompiledFiles();
                                        if (compiledFiles != null) {
                                            // compiledFiles maps new file paths to files; when one
                                            // is found, the search runs on that file through a
                                            // separate entry.
                                            plainFile = (File) compiledFiles.get(newFilePath);
                                            if (plainFile != null) {
                                                delegatedEntry = new ArchiveEntry2(entry.getName(), entry.getMode(), plainFile);
                                            }
                                        }
                                    }

                                    if (BinarySearcher.MACHO_MATCHER.matches(delegatedEntry.getFile())) {
                                        logger.info("Searching " + entryName + " for binaries");
                                        CodeSigner codeSigner = createCodeSigner(keyHolder, context, true, null, false);
                                        File searcherOutputFile = new BinarySearcher(delegatedEntry.getFile(), compiler, binaryFilter, fileFilter, codeSigner).search();
                                        if (searcherOutputFile != null) {
                                            // Without a substituted file delegatedEntry is the
                                            // entry itself, so this updates it directly. With a
                                            // substitute, the original entry is updated only
                                            // through the repacking below.
                                            delegatedEntry.setFile(searcherOutputFile);
                                            if (plainFile != null) {
                                                // The searched result is packed back by the media
                                                // splitter; if that returns null, the searched file
                                                // is used as is.
                                                File splitFile = compiler.getContext().getMediaSplitter().packIntoDirectory(delegatedEntry.getFile(), plainFile, compiler.getOutputDirectory(), logger);
                                                if (splitFile != null) {
                                                    entry.setFile(splitFile);
                                                } else {
                                                    entry.setFile(delegatedEntry.getFile());
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (BinarySearcher.isMacho(entry.getFile())) {
                                // Signing works on the file returned by copyForSigning.
                                File tempFile = SigningFiles.copyForSigning(compiler, entry);
                                logger.info("Signing " + entryName);
                                CodeSigner codeSigner2 = createCodeSigner(keyHolder, context, true, null, false);
                                // The signature identifier is the base name, e.g.
                                // "Contents/MacOS/libjli.dylib" gives "libjli.dylib".
                                codeSigner2.setIdentifierFromFile(new File(entryName).getName());
                                if (withMacho) {
                                    // The launch constraint is set only for default-binary signing
                                    // (withMacho) with macRestrictJre on, and uses the signer's
                                    // team id.
                                    if (isRestrictJre(mediaBuilder)) {
                                        codeSigner2.setLaunchConstraintParent(codeSigner2.getTeamId());
                                    }
                                }
                                codeSigner2.sign(tempFile);
                            }
                        }
                    } catch (IOException | RuntimeException e) {
                        // IOException and runtime errors pass through unchanged after logging the
                        // failing entry.
                        logger.info(ConsoleFormatter.faint("Error signing " + entryName));
                        throw e;
                    } catch (Pkcs11Exception | BuildException | InterruptedException e) {
                        logger.info(ConsoleFormatter.faint("Error signing " + entryName));
                        // Other checked failures are wrapped in a RuntimeException to leave the
                        // processor.
                        throw new RuntimeException(e);
                    }
                };
            }
        }
        return processor;
    }

    /**
     * Returns EMPTY_STRING when macInstallerType is not set.
     */
    public static String getInstallerType(MediaBuilder mediaBuilder) {
        return mediaBuilder.getExtensionVariable("macInstallerType", EMPTY_STRING);
    }

    @NotNull
    public static MacosArchitecture getArchitecture(MacCompilerContext context) {
        MacosArchitecture architecture = context.getInstallerConfig().getArchitecture();
        return context.getContext().getEnumProperty("macArch", architecture, MacosArchitecture::fromBinaryName);
    }

    public static void warnAddOnSingleBundle(MediaSetCompiler compiler) {
        // Only add-on installers trigger the warning; other installer types pass silently.
        if (compiler.getContext().getProjectConfig().getMedia().getInstallerType() == InstallerType.ADD_ON) {
            compiler.getLogger().warning("macOS single bundle media files cannot be used for add-on installers.\nPlease use a macOS folder installer for creating add-on installers for both single bundle and folder targets.", "macosSingleBundleNoAddOnInstaller");
        }
    }

    /**
     * Builds the ICNS from the source images, then warns when the largest image is below 128
     * pixels, e.g. a maximum of 64 logs the warning.
     */
    public static void addIconImages(File iconFile, List<File> sourceFiles, MacCompilerContext context) throws IOException {
        IcnsHelper.createIcns(iconFile, sourceFiles);
        int maxIconSize = IcnsHelper.getMaxIconSize(iconFile);
        if (maxIconSize < 128) {
            context.getLogger().warning("The biggest icon for installer is " + maxIconSize + " pixels high under macOS.\nPlease add at least a 128x128 format in the icon configuration.", "macosAddLargerIcon");
        }
    }

    public static void warnNoIconImages(MacCompilerContext context) {
        context.getLogger().warning("Icon images list is empty for installer. Using standard icon.\nPlease add at least one icons image or use an ICNS file.", "macosNoIconImages");
    }

    /**
     * Defaults to true when applePartitionMap is not set.
     */
    public static boolean usePartitionMap(MediaBuilder mediaBuilder) {
        return mediaBuilder.getBooleanProperty("applePartitionMap", true);
    }

    /**
     * Uses the build start time, so every call within one build gives the same date.
     */
    public static String getVolumeDate(MacCompilerContext context) {
        Date time = new Date(context.getContext().getStartTime());
        return VOLUME_DATE_FORMAT.format(time);
    }

    /**
     * Returns true only when the splash screen is shown and not suppressed. Suppression applies
     * only to MacosCommonConfig projects, either for an SWT app without macSwtSplash or when
     * macPreventSplash is set. E.g. a shown splash in an SWT app with macSwtSplash unset gives
     * false.
     */
    public static boolean shouldSkipSplashBundle(MediaSetCompiler compiler, Launcher2 bean) {
        boolean suppressSplash = compiler.getProject() instanceof MacosCommonConfig && (bean.isSwtApp() && !compiler.getContext().getBooleanProperty("macSwtSplash", false) || compiler.getContext().getBooleanProperty("macPreventSplash", false));
        return bean.getExecutableSettings().getSplashScreen().isShow() && !suppressSplash;
    }
}
