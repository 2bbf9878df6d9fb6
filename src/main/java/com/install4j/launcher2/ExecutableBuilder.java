/*
 * Builds a Windows executable. It copies a template from the launcher's resource directory to a
 * temporary file and adds resources through a ResourceWriter: splash and scaled images, version
 * info, a manifest and the console mode. It then appends a data block holding a fixed header,
 * string tables, the embedded files and a table of appended files. Once the block is written, its
 * checksum and length are patched back into the header and the file is padded. Subclasses supply
 * the launcher flags, the splash file and extra files through the abstract hooks, and the finished
 * temporary file replaces the target by rename or, failing that, by copy.
 */
package com.install4j.launcher2;

import com.welneria.internal.io.DataWriter;
import com.welneria.internal.io.FileUtil;
import com.welneria.internal.io.progress.ProgressListener;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.launcher.AbstractLauncher;
import com.install4j.launcher.Logger;
import com.install4j.resource.ResourceWriter;
import com.install4j.resource.VersionInfo;
import com.install4j.dsl.annotations.ClassPathMode;
import com.install4j.dsl.annotations.ConfigStore;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.dsl.annotations.ClasspathMode;
import com.install4j.launcher.config.FileList;
import com.install4j.dsl.annotations.JavaLauncherConfig;
import com.install4j.dsl.annotations.LanguageRegistry;
import com.install4j.dsl.annotations.LauncherConfigBase;
import com.install4j.dsl.annotations.SplashScreenConfig;
import com.install4j.b.b.classpath.ClassPathList;
import com.install4j.b.b.classpath.PathEntry;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;

/**
 * Fields carry state between the build steps: writeHeader adds entries to stringResources and
 * prepareSplashImage writes into tempDir, so builds run on one instance share them.
 */
public abstract class ExecutableBuilder extends AbstractTask {

    /**
     * padToSectorSize passes this value to FileUtil.roundUp to fix the final length of the
     * executable.
     */
    private static final int SECTOR_SIZE = 512;

    /**
     * Template base names per executable mode; getTemplateName appends the launcher icon suffix to
     * pick the actual resource file.
     */
    private static final String LAUNCHER_FILE_NAME = "winln.bin";
    private static final String SERVICE_FILE_NAME = "winsvc.bin";
    private static final String INSTALLER_FILE_NAME = "winins.bin";

    /**
     * Manifest template base names; the .dpi variant is used when DPI awareness is on or a legacy
     * manifest is requested.
     */
    private static final String MANIFEST_NAME = "manifest";
    private static final String MANIFEST_DPI_NAME = "manifest.dpi";

    /**
     * Placeholder in the manifest template that is replaced by the XML value of the configured
     * execution level.
     */
    private static final String EXECUTION_LEVEL_TOKEN = "EXECUTION_LEVEL_TOKEN";

    /**
     * Resource id of the base splash image; scaled variants get this id plus (scale - 100) / 25.
     */
    private static final int IMAGE_RESOURCE_BASE_ID = 10000;

    private final LauncherConfigBase config;
    /**
     * When true, writeManifest treats the executable as Java 9 or later whatever minimum version
     * is configured.
     */
    private final boolean modulePath;
    /**
     * Set only when writeSplashImage receives a non-null file from createSplashFile; otherwise it
     * stays null.
     */
    private File splashFile;
    /**
     * writeHeader fills this map in place with the launcher messages, so those entries replace
     * caller entries with the same key and a reused map keeps them.
     */
    private Map<Integer, String> stringResources;
    /**
     * Created lazily as a TreeMap keyed by language id, so the per-language tables are written in
     * sorted id order; null is written as zero languages.
     */
    private Map<String, Map<Integer, String>> resourceMaps;
    /**
     * Suppresses most progress messages in build, and is the only case in which
     * createProgressListener returns a listener.
     */
    private boolean quiet = false;

    protected ExecutableBuilder(LauncherConfigBase context, boolean modulePath, Logger logger) {
        super(logger, AbstractLauncher.getInstance(), context);
        this.config = context;
        this.modulePath = modulePath;
    }

    /**
     * Validates the embedded-JAR modular setup, loads the config and builds into the default
     * output path. In EMBED mode with a modular Java config, it rejects a class path and a module
     * path that both have entries, and it rejects a class-path main mode. Load failures are
     * wrapped in BuildException.
     */
    @Override
    public void resetCancelled() throws BuildException, InterruptedException {
        if (config.getExecutableConfig().getExecutableType() == ClasspathMode.EMBED && config.getJavaConfig().isModular()) {
            boolean cpFull = !config.getJavaConfig().getClassPath().getExpandedEntries(false).isEmpty();
            boolean modulePathFull = !config.getJavaConfig().getModulePath().getExpandedEntries(false).isEmpty();
            if (cpFull && modulePathFull) {
                throw new BuildException("The JAR in EXE mode supports only either a class path or a module path");
            }
            if (config.getJavaConfig().getMainMode() == ClassPathMode.CLASSPATH) {
                throw new BuildException("The JAR in EXE mode supports a module path only together with a main module");
            }
        }
        try {
            config.ensureLoaded();
        } catch (IOException e) {
            throw new BuildException(e);
        }
        buildInDirectory(getDefaultOutputPath());
    }

    /**
     * The map is kept by reference, so later builds add the launcher messages to the caller's map.
     */
    public void setStringResources(Map<Integer, String> stringResources) {
        this.stringResources = stringResources;
    }

    /**
     * Stores the map under the language id, replacing any earlier map for the same id.
     */
    public void putResourceMap(LanguageRegistry.Language language, Map<Integer, String> map) {
        if (resourceMaps == null) {
            resourceMaps = new TreeMap<>();
        }
        resourceMaps.put(language.getId(), map);
    }

    /**
     * After a build, this includes the launcher messages merged in by writeHeader.
     */
    public Map<Integer, String> getStringResources() {
        return stringResources;
    }

    public Map<String, Map<Integer, String>> getResourceMaps() {
        return resourceMaps;
    }

    /**
     * Builds "<executable name>.exe" in dirPath and returns that file. The temporary directory is
     * deleted in finally even when build fails, so nothing created there, such as a converted
     * splash PNG, survives the call.
     */
    public File buildInDirectory(String dirPath) throws BuildException, InterruptedException {
        createTempDir();
        try {
            File dir = new File(dirPath);
            File launcher = new File(dir, config.getExecutableConfig().getExecutableName(true) + ".exe");
            build(launcher, tempDir);

            return launcher;
        } finally {
            deleteTempDir();
        }
    }

    /**
     * The steps run in a fixed order that the trailer patch depends on. Resources go in through
     * the RandomAccessFile first, and the data block is then appended from the file's end. Only
     * after every buffered byte is flushed are the checksum and length patched into the header.
     * Any failure, including interruption, is wrapped in BuildException.
     */
    public void build(File launcherFile, File tempDir) throws BuildException, InterruptedException {
        super.resetCancelled();
        if (!quiet) {
            logger.updateProgress("Preparing directories", 0.1f);
        }

        this.tempDir = tempDir;
        // The mkdirs result is ignored, so an already existing directory is fine.
        this.tempDir.mkdirs();
        checkCancelled();

        String templateFileName = getTemplateName();
        if (!quiet) {
            logger.updateProgress("Copying template", 0.2f);
        }


        try {
            // Copy the EXE template to a temporary file next to the target
            File tmp = File.createTempFile("exe", ".tmp", launcherFile.getParentFile());

            // Creating tmp in the target's own directory keeps the final rename within one file
            // system, where File.renameTo is most likely to succeed.
            final File resourceDir = AbstractLauncher.getInstance().getResourceDir();
            FileUtil.copyFile(new File(resourceDir, templateFileName), tmp);

            // Opened read-write so ResourceWriter can edit the template and the header fields can
            // later be patched by seeking back.
            RandomAccessFile exeStream = new RandomAccessFile(tmp, "rw");
            if (!quiet) {
                logger.updateProgress("Adding resources", 0.4f);
            }
            writeLauncher(exeStream);

            if (!quiet) {
                logger.updateProgress("Adding configuration", 0.6f);
            }
            // The data block starts at the current end of file, and the trailer positions are
            // computed from this offset.
            long headerOffset = exeStream.length();
            exeStream.seek(headerOffset);
            // The FileOutputStream shares the RandomAccessFile's descriptor and therefore its file
            // pointer, which is why the seek must come first. The CRC stream counts every byte
            // written through it.
            CrcOutputStream out = new CrcOutputStream(new BufferedOutputStream(new FileOutputStream(exeStream.getFD())));

            DataWriter writer = new DataWriter(out);

            writeHeader(writer, out);

            if (!quiet) {
                logger.updateProgress("Adding files", 0.9f);
            }
            writeFiles(writer);
            // Flushing pushes all buffered bytes to the file before writeTrailer moves the shared
            // pointer; without it they would land after the patched fields.
            writer.flush();

            // Seek back to write the total amount of data and the checksum
            writeTrailer(exeStream, out, headerOffset + 8);

            // The padding bytes are not part of the recorded data length, which comes from the CRC
            // stream's byte count.
            padToSectorSize(exeStream);

            // Closing the RandomAccessFile releases the descriptor that the buffered streams also
            // wrap.
            exeStream.close();

            // Delete the old executable, retrying while it cannot be deleted
            for (int i = 0; i < 10 && !launcherFile.delete() && launcherFile.isFile(); i++) {
                // Up to ten attempts, 200 ms apart. The loop also ends as soon as the target no
                // longer exists as a file, so a missing target causes no waiting.
                Thread.sleep(200);
            }

            // If rename fails, the copy is tried up to ten times, 200 ms apart; a failure on the
            // tenth attempt (i == 9) is rethrown as IOException carrying the last cause.
            if (!tmp.renameTo(launcherFile)) {
                for (int i = 0; i < 10; i++) {
                    try {
                        FileUtil.copyFile(tmp, launcherFile);
                        break;
                    } catch (Throwable t) {
                        Thread.sleep(200);
                        if (i > 8) {
                            throw new IOException("Could not copy " + tmp.getName() + ": " + t, t);
                        }
                    }
                }
            }
            // Logged even in quiet mode, unlike the earlier progress steps.
            logger.updateProgress("Cleaning up", 1.0f);
        } catch (Throwable e) {
            throw new BuildException(e);
        }

    }

    /**
     * SERVICE and INSTALLER each have their own template, and every other mode uses the launcher
     * template; the icon suffix is appended to the chosen base name.
     */
    @NotNull
    private String getTemplateName() {
        String templateFileName;
        ExecutableConfig ec = config.getExecutableConfig();
        ExecutableMode mode = ec.getMode();
        if (mode == ExecutableMode.SERVICE) {
            templateFileName = SERVICE_FILE_NAME;
        } else if (mode == ExecutableMode.INSTALLER) {
            templateFileName = INSTALLER_FILE_NAME;
        } else {
            templateFileName = LAUNCHER_FILE_NAME;
        }
        templateFileName += ec.getLauncherIcon().getSuffix();
        return templateFileName;
    }

    /**
     * pos is headerOffset + 8, which skips the 4-byte magic and the 4-byte fallback flag. The CRC
     * therefore lands in the 4-byte checksum slot and the byte count in the following 8-byte
     * length slot. Both values cover only the bytes written after resetCounters in writeHeader.
     */
    private void writeTrailer(RandomAccessFile file, CrcOutputStream out, long pos) throws IOException {
        file.seek(pos);
        writeInt(file, (int) out.getCrc());
        writeLong(file, out.getByteCount());
    }

    /**
     * Writes v little-endian, low byte first; for example 0x0102 becomes 02 01 followed by six
     * zero bytes.
     */
    private static void writeLong(RandomAccessFile stream, long v) throws IOException {
        stream.write((int) (v >>> 0) & 0xFF);
        stream.write((int) (v >>> 8) & 0xFF);
        stream.write((int) (v >>> 16) & 0xFF);
        stream.write((int) (v >>> 24) & 0xFF);
        stream.write((int) (v >>> 32) & 0xFF);
        stream.write((int) (v >>> 40) & 0xFF);
        stream.write((int) (v >>> 48) & 0xFF);
        stream.write((int) (v >>> 56) & 0xFF);
    }

    /**
     * Same little-endian layout in 4 bytes; for example 0x0A0B0C0D is written as 0D 0C 0B 0A.
     */
    private static void writeInt(RandomAccessFile stream, int v) throws IOException {
        stream.write((v >>> 0) & 0xFF);
        stream.write((v >>> 8) & 0xFF);
        stream.write((v >>> 16) & 0xFF);
        stream.write((v >>> 24) & 0xFF);
    }

    /**
     * Queues every resource on the ResourceWriter before the single write() call at the end,
     * checking for cancellation between steps. For console mode, GUI is set to false, INSTALLER
     * follows isInstallerMode(), and every other mode is set to true.
     */
    private void writeLauncher(RandomAccessFile exeStream) throws IOException, BuildException, InterruptedException {
        ResourceWriter resourceWriter = new ResourceWriter(exeStream);

        writeSplashImage(resourceWriter);
        checkCancelled();

        writeResourceImages(resourceWriter);
        checkCancelled();

        writeVersionInfo(resourceWriter);
        checkCancelled();
        writeManifest(resourceWriter);
        checkCancelled();

        if (config.getExecutableConfig().getMode() == ExecutableMode.GUI) {
            logger.verbose("Creating GUI mode application.");
            resourceWriter.setConsoleMode(false);
        } else if (config.getExecutableConfig().getMode() == ExecutableMode.INSTALLER) {
            resourceWriter.setConsoleMode(isInstallerMode());
        } else {
            logger.verbose("Creating console mode application.");
            resourceWriter.setConsoleMode(true);
        }

        resourceWriter.setModular(isModular());

        resourceWriter.write();
    }

    /**
     * Adds a version resource only when the config includes one, expanding each string through the
     * variable resolver. A blank product name falls back to the launcher name, and an empty file
     * version falls back to the product version. The original file name is the executable name
     * plus ".exe", without expansion. IllegalArgumentException from the version setters surfaces
     * as BuildException.
     */
    private void writeVersionInfo(ResourceWriter resourceWriter) throws IOException, BuildException {
        ExecutableConfig ec = config.getExecutableConfig();
        com.install4j.b.b.classpath.VersionInfo versionInfo = ec.getVersionInfo();
        if (versionInfo.isIncluded()) {
            VersionInfo info = new VersionInfo();
            info.setCompanyName(expandVariables(versionInfo.getCompanyName(true)));
            info.setCopyright(expandVariables(versionInfo.getLegalCopyright(true)));
            info.setFileDescription(expandVariables(versionInfo.getFileDescription(true)));
            String productName = versionInfo.getProductName(true);
            info.setProductName(expandVariables(!productName.trim().isEmpty() ? productName : config.getLauncher().getName(true)));
            info.setInternalName(expandVariables(versionInfo.getInternalName(true)));
            info.setOriginalFileName(ec.getExecutableName(true) + ".exe");
            try {
                String fileVersion = versionInfo.getFileVersion(true);
                if (fileVersion.isEmpty()) {
                    fileVersion = versionInfo.getProductVersion(true);
                }
                info.setFileVersion(fileVersion);
                info.setProductVersion(versionInfo.getProductVersion(true));
            } catch (IllegalArgumentException e) {
                throw new BuildException(e);
            }
            resourceWriter.setVersionInfo(info);
        }
    }

    /**
     * Expands variables in s with the config's variable resolver.
     */
    private String expandVariables(String s) {
        return config.getVariableResolver().expandPath(s);
    }

    /**
     * Sets the length to FileUtil.roundUp of the current length and SECTOR_SIZE; bytes added by
     * setLength have no defined content.
     */
    private void padToSectorSize(RandomAccessFile stream) throws IOException {
        stream.setLength(FileUtil.roundUp(stream.length(), SECTOR_SIZE));
    }

    /**
     * Subclasses build the launcher configuration whose message maps writeHeader serializes.
     */
    protected abstract ExeLauncherConfig createLauncher(LauncherConfigBase context, ConfigStore platform, String appName, String javaVersion, PathEntry.PathResolver launchMode);

    /**
     * Writes a magic int, the Java-fallback flag, and zero placeholders for the checksum and
     * length. Then come the launcher messages (count, then key and string), the merged string
     * resources, and the per-language tables (count, then each language id with its table). In
     * SERVICE mode the distribution directory is stored under key 20017 after the launcher
     * messages are merged, so it replaces any entry with that key.
     */
    private void writeHeader(DataWriter writer, CrcOutputStream crc) throws BuildException, IOException {
        ExeLauncherConfig launcherConfig = createLauncher(config, getPlatform(), getAppName(), getJavaVersion(), getLaunchMode())
                .setCheckUpdates(isBundled())
                .setUsePathLookup(isGui())
                .setRequireAdmin(isCompressed())
                .setShowSplash(isConsoleHidden())
                .setDebugMode(isDpiAware())
                .setSingleInstance(isLoggingEnabled())
                .setRunAsService(isDebugMode())
                .setPromptOnError(isCustomIcon())
                .setSkipChecks(isSigned())
                .setLogLevel(getLauncherType())
                .setNoJavaSearch(isAdminRequired())
                .setConsoleMode(isSingleInstance())
                .setAskOnExit(isStartupAllowed())
                .translate(getMainClass());

        // Write the magic first
        writer.writeInt32(-387705899); // 4b
        writer.writeInt32(isJavaFallback() ? 1 : 0);       // Java fallback
        writer.writeInt32(0);       // placeholder for the checksum
        writer.writeInt64(0L);       // placeholder for the data length

        // Flush to start CRC calculation with the strings
        writer.flush();
        // Resetting after the flush makes the checksum and byte count start with the string data,
        // excluding the 20 fixed header bytes (4 + 4 + 4 + 8).
        crc.resetCounters();

        Map launcherStrings = launcherConfig.getLauncherMessages();
        writer.writeInt32(launcherStrings.size());
        for (Map.Entry<Integer, String> e : (Set<Map.Entry<Integer, String>>) launcherStrings.entrySet()) {
            writer.writeInt32(e.getKey());
            writer.writeString(e.getValue());
        }

        // Created when the caller set no map; in both cases the launcher messages are merged into
        // it and it stays in the field.
        if (stringResources == null) {
            stringResources = new TreeMap<>();
        }
        stringResources.putAll(launcherConfig.getMessages());
        if (getContext().getExecutableConfig().getMode() == ExecutableMode.SERVICE) {
            stringResources.put(20017, expandVariables(getContext().getExecutableConfig().getDistributionDir(true)));
        }
        writeStrings(writer, stringResources);

        // A missing resource map is written as a count of zero, so the layout stays the same.
        if (resourceMaps == null) {
            writer.writeInt32(0);
        } else {
            writer.writeInt32(resourceMaps.size());
            for (Map.Entry<String, Map<Integer, String>> resourceMap : resourceMaps.entrySet()) {
                Map<Integer, String> stringMap = resourceMap.getValue();
                String languageId = resourceMap.getKey();
                writer.writeString(languageId);
                writeStrings(writer, stringMap);
            }
        }
    }

    /**
     * Writes the entry count, then each key and its value via writeResourceString, in the map's
     * iteration order (ascending keys for a TreeMap). Launcher messages use writeString instead.
     */
    private void writeStrings(DataWriter writer, Map<Integer, String> stringMap) throws IOException {
        writer.writeInt32(stringMap.size());
        for (Map.Entry<Integer, String> e : stringMap.entrySet()) {
            writer.writeInt32(e.getKey());
            writer.writeResourceString(e.getValue());
        }
    }

    protected abstract boolean isBundled();

    protected abstract boolean isSigned();

    protected abstract boolean isCompressed();

    protected abstract int getLauncherType();

    protected abstract boolean isGui();

    protected abstract boolean isConsoleHidden();

    protected abstract String getJavaVersion();

    protected abstract boolean isJavaFallback();

    protected abstract boolean isLegacyManifest();

    protected abstract boolean isDpiAware();

    protected abstract boolean isSingleInstance();

    protected abstract boolean isAdminRequired();

    protected abstract boolean isStartupAllowed();

    protected abstract String getMainClass();

    protected abstract boolean isLoggingEnabled();

    protected abstract boolean isDebugMode();

    protected abstract boolean isCustomIcon();

    protected abstract boolean isModular();

    protected abstract boolean isJava9Plus();

    protected abstract boolean isManifestSkipped();

    protected abstract boolean isInstallerMode();

    protected abstract PathEntry.PathResolver getLaunchMode();

    protected abstract ConfigStore getPlatform();

    protected abstract String getAppName();

    protected abstract boolean isDependencyStripped();

    protected abstract File createSplashFile() throws IOException, BuildException;

    /**
     * Hook whose files come first in the embedded list; the default adds nothing.
     */
    protected void collectFiles(List<File> files) {

    }

    /**
     * Runs only when the splash screen is shown. Variants above 100 percent that are multiples of
     * 25 get id 10000 + (scale - 100) / 25: 125 gives 10001, 150 gives 10002 and 200 gives 10004.
     * Scales of 100 or 110 are skipped.
     */
    private void writeResourceImages(ResourceWriter exeOutput) throws BuildException, IOException {
        SplashScreenConfig splashConfig = config.getSplashScreenConfig();
        if (splashConfig.isShow()) {
            File imageFileResolved = prepareSplashImage(splashConfig.getBitmapFile(true));
            exeOutput.addImage(imageFileResolved, IMAGE_RESOURCE_BASE_ID);
            Map<Integer, File> variants = LauncherFiles.findVariants(imageFileResolved);
            for (Map.Entry<Integer, File> entry : variants.entrySet()) {
                int scale = entry.getKey();
                if (scale > 100) {
                    if (scale % 25 == 0) {
                        exeOutput.addImage(entry.getValue(), IMAGE_RESOURCE_BASE_ID + (scale - 100) / 25);
                    }
                }
            }
        }
    }

    /**
     * Runs only when the executable config requires an icon. A null result from createSplashFile
     * adds nothing and leaves splashFile unchanged.
     */
    private void writeSplashImage(ResourceWriter exeOutput) throws IOException, BuildException {
        ExecutableConfig ec = config.getExecutableConfig();
        if (ec.isIconRequired()) {
            File file = createSplashFile();
            if (file != null) {
                exeOutput.addSplashFile(file);
                this.splashFile = file;
            }
        }
    }

    public File getSplashFile() {
        return splashFile;
    }

    public LauncherConfigBase getContext() {
        return config;
    }

    /**
     * Images with alpha are redrawn onto an opaque 3-byte BGR image when the target type is BMP.
     * ImageIO.read returns null for unreadable formats, which then fails inside the try. Every
     * exception becomes a BuildException naming the input file.
     */
    private void convertImage(File imageFile, File destinationFile, String type) throws BuildException {
        try {
            BufferedImage image = ImageIO.read(imageFile);
            if (image.getColorModel().hasAlpha() && type.equalsIgnoreCase("bmp")) {
                int w = image.getWidth();
                int h = image.getHeight();
                BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
                t.getGraphics().drawImage(image, 0, 0, null);
                image = t;
            }
            ImageIO.write(image, type, destinationFile);
        } catch (Exception e) {
            e.printStackTrace();
            throw new BuildException("File " + imageFile.toString() + " is not a valid image file.");
        }
    }

    /**
     * Loads the manifest template as UTF-8 and fills its tokens. Java 9+ is assumed when
     * modulePath is set, or when the minimum version is non-empty and does not start with "1.":
     * "11" counts, while "1.8" and "" do not. DPI awareness is on for ALWAYS, or for JAVA9_PLUS
     * when that check holds.
     */
    private void writeManifest(ResourceWriter resourceWriter) throws IOException {
        ExecutableConfig ec = config.getExecutableConfig();
        String minVersion = config.getJavaConfig().getMinVersion(true);
        boolean isJava9Plus = modulePath || !(minVersion.isEmpty() || minVersion.startsWith("1."));
        boolean dpiAware = ec.getDpiAware() == com.install4j.dsl.annotations.DpiAwareness.ALWAYS || (ec.getDpiAware() == com.install4j.dsl.annotations.DpiAwareness.JAVA9_PLUS && isJava9Plus);
        final String manifestNamePart = (dpiAware || isLegacyManifest() ? MANIFEST_DPI_NAME : MANIFEST_NAME) + ec.getLauncherIcon().getSuffix();
        FileInputStream inputStream = new FileInputStream(new File(AbstractLauncher.getInstance().getResourceDir(), manifestNamePart));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        FileUtil.copyStream(inputStream, bos);
        inputStream.close();
        String content = bos.toString(StandardCharsets.UTF_8);

        if (isDependencyStripped()) {
            // (?s) lets . match line breaks, and the reluctant .*? stops at the first closing tag,
            // so only the first dependency element is removed.
            content = content.replaceFirst("(?s)<dependency>.*?</dependency>", "");
        }

        // replaceAll treats the token as a regular expression and the XML value as a replacement
        // string; the token contains no regex metacharacters.
        content = content.replaceAll(EXECUTION_LEVEL_TOKEN, ec.getExecutionLevel().getXMLValue());

        // This flag also honors the subclass hooks. It only chooses between the aware and system
        // values in DpiAwareness and leaves dpiAware as it is.
        boolean java9Plus = (isJava9Plus || isJava9Plus()) && !isManifestSkipped();
        for (DpiAwareness t : DpiAwareness.values()) {
            content = t.replaceToken(content, dpiAware, java9Plus);
        }

        resourceWriter.setManifest(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Orders the embedded files as follows: files from collectFiles first, then module-path and
     * class-path archives when the type is EMBED, then the file list's embedded files. writeFiles
     * writes them in this same order. A relative distribution directory is resolved with
     * resolveFile before it serves as the base for relative archive paths.
     */
    protected LinkedList<File> getFilesToEmbed() {
        LinkedList<File> fileList = new LinkedList<>();

        JavaLauncherConfig jc = config.getJavaConfig();
        ExecutableConfig ec = config.getExecutableConfig();
        collectFiles(fileList);

        String distributionDir = config.getLauncher().getDirectoryPath();
        if (!new File(distributionDir.trim()).isAbsolute()) {
            distributionDir = resolveFile(distributionDir).getPath();
        }
        if (ec.getExecutableType() == ClasspathMode.EMBED) {
            addFilesFromPaths(fileList, jc.getModulePath(), distributionDir);
            addFilesFromPaths(fileList, jc.getClassPath(), distributionDir);
        }

        for (FileList.Entry fileListEntry : config.getFileList().getEmbeddedFiles()) {
            fileList.add(fileListEntry.getFile());
        }

        return fileList;
    }

    /**
     * Only Archive entries of the expanded path are added. The resolved path is trimmed only for
     * the absolute check; a relative one is joined untrimmed under distDir.
     */
    private void addFilesFromPaths(LinkedList<File> fileList, ClassPathList paths, String distDir) {
        List<ConfigSection> expandedEntries = paths.getExpandedEntries(true);
        for (ConfigSection cpEntry : expandedEntries) {
            if (cpEntry instanceof ClassPathList.Archive) {
                ClassPathList.Archive archive = (ClassPathList.Archive) cpEntry;
                File file = new File(archive.resolveAgainst(distDir).trim());
                if (!file.isAbsolute()) {
                    file = new File(distDir, archive.resolveAgainst(distDir));
                }
                fileList.add(file);
            }
        }
    }

    /**
     * Each embedded file is written as its length and contents, followed by the appended-file
     * table. All bytes pass through the CRC stream beneath writer.
     */
    private void writeFiles(DataWriter writer) throws IOException {
        LinkedList<File> fileList = getFilesToEmbed();
        ProgressListener progressListener = createProgressListener(fileList);
        for (File file : fileList) {
            writeFile(progressListener, writer, file);
        }
        writeFileTable(writer, progressListener);
    }

    /**
     * Writes the length taken from File.length, then copies the contents. An interruption during
     * the copy is rethrown as IOException, which build wraps in BuildException.
     */
    private void writeFile(ProgressListener progressListener, DataWriter writer, File file) throws IOException {
        writer.writeInt64(file.length());
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            try {
                FileUtil.copyStreamWithProgress(fileInputStream, writer, progressListener, true);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Returns null unless quiet is set. When it is set, the total is the size of the embedded plus
     * appended files, and each callback reports done / totalSize. Float division means a zero
     * total yields NaN or infinity rather than an exception.
     */
    private ProgressListener createProgressListener(LinkedList<File> fileList) {
        ProgressListener progressListener = null;
        if (quiet) {
            long numBytes = 0;
            for (File f : fileList) {
                numBytes += f.length();
            }
            for (FileList.Entry entry : config.getFileList().getAppendedFiles()) {
                numBytes += entry.getFile().length();
            }
            final long totalSize = numBytes;
            progressListener = new ProgressListener() {
                private long done = 0;

                @Override
                public void progressPerformed(long n) {
                    done += n;
                    logger.updateProgress(null, done / (float) totalSize);
                }
            };
        }
        return progressListener;
    }

    /**
     * Writes a magic int and the count, then each name (writeUTF) with its length, followed by all
     * contents concatenated in the same order. Each file's data is therefore found only through
     * the lengths listed before it. DataOutputStream writes big-endian, and writeUTF fails for
     * names over 65535 encoded bytes. The stream is flushed, not closed, so the shared descriptor
     * stays open for writeTrailer.
     */
    private void writeFileTable(OutputStream out, ProgressListener progressListener) throws IOException {
        List<FileList.Entry> files = config.getFileList().getAppendedFiles();
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeInt(-387705899);

        dos.writeInt(files.size());
        List<File> toAppend = new ArrayList<>();
        for (FileList.Entry entry : files) {
            File file = entry.getFile();
            dos.writeUTF(entry.getName());
            dos.writeLong(file.length());
            toAppend.add(file);
        }
        for (File file : toAppend) {
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                FileUtil.copyStreamWithProgress(fileInputStream, dos, progressListener, false);
            } catch (InterruptedException e) {
                fileInputStream.close();
                throw new IOException(e);
            }
            fileInputStream.close();
        }
        dos.flush();
    }

    /**
     * A name ending in "bmp" in any case, such as "Logo.BMP", is converted to a PNG in tempDir, so
     * this needs the temporary directory set up by build. Any other file is returned as resolved.
     */
    private File prepareSplashImage(String path) throws BuildException {
        File file = resolveSplashImage(path);
        if (file.getName().toLowerCase().endsWith("bmp")) {
            File destination = new File(tempDir, FileUtil.replaceExtension(file.getName(), "png"));
            logger.verbose("Converting Windows bitmap file " + file + " to PNG image in temporary directory");
            convertImage(file, destination, "png");
            return destination;
        } else {
            return file;
        }
    }

    /**
     * Rejects a blank path and a path that does not exist after resolveFile.
     */
    private File resolveSplashImage(String v) throws BuildException {
        if (v.trim().isEmpty()) {
            throw new BuildException("The splash screen image file must not be empty.");
        }
        File file = resolveFile(v);
        if (!file.exists()) {
            throw new BuildException("File " + file + " cannot be found.");
        }
        return file;
    }

    /**
     * The launcher's extra info, when non-null, is used unchanged. Otherwise the base is "." for
     * EMBED or the executable directory, and it is placed under the distribution directory when
     * that is non-blank. For example, distribution "/opt/app" with executable dir "bin" gives
     * "/opt/app/bin", while EMBED gives "/opt/app/.".
     */
    protected String getDefaultOutputPath() {
        String defaultOutputDir = AbstractLauncher.getInstance().getExtraInfo();
        if (defaultOutputDir == null) {
            if (config.getExecutableConfig().getExecutableType() == ClasspathMode.EMBED) {
                defaultOutputDir = ".";
            } else {
                defaultOutputDir = config.getExecutableConfig().getExecutableDir(true);
            }
            String distributionDir = config.getLauncher().getDirectoryPath();
            if (!distributionDir.trim().isEmpty()) {
                if (!new File(distributionDir.trim()).isAbsolute()) {
                    distributionDir = resolveFile(distributionDir).getPath();
                }
                defaultOutputDir = new File(distributionDir, defaultOutputDir).getPath();
            }
        }
        return defaultOutputDir;
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    /**
     * Pairs each manifest placeholder with the text used when DPI awareness is off, on with Java
     * 9+, or on without it.
     */
    private enum DpiAwareness {
        DPI1("DPI_AWARE_TOKEN", "false", "true/PM", "true"),
        DPI2("DPI_AWARENESS_TOKEN", "Unaware", "PerMonitorV2, PerMonitor, system", "System");

        private final String tokenName;
        private final String unawareValue;
        private final String awareValue;
        private final String systemValue;

        DpiAwareness(String tokenName, String unawareValue, String awareValue, String systemValue) {
            this.tokenName = tokenName;
            this.unawareValue = unawareValue;
            this.awareValue = awareValue;
            this.systemValue = systemValue;
        }

        /**
         * String.replace substitutes every occurrence literally, not as a regex.
         */
        public String replaceToken(String content, boolean dpiAware, boolean java9Plus) {
            return content.replace(tokenName, getValue(dpiAware, java9Plus));
        }

        /**
         * For example, dpiAware with java9Plus false gives "true" for DPI1 and "System" for DPI2.
         * When dpiAware is false the result is "false" and "Unaware", whatever java9Plus is.
         */
        private String getValue(boolean dpiAware, boolean java9Plus) {
            if (!dpiAware) {
                return unawareValue;
            } else if (java9Plus) {
                return awareValue;
            } else {
                return systemValue;
            }
        }
    }
}
