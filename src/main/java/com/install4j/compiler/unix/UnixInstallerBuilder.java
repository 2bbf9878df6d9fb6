/*
 * Builds a self-extracting Unix installer, and for each launcher a script, icon entries and an
 * optional vmoptions file. createContentFile stores the top-level nodes named in
 * executableFileNamesSet uncompressed and packs all other nodes into a temporary gzip tar. It then
 * generates a launcher script told the tar length and the data length, and concatenates the
 * launcher script, an entry index, the executables and the tar into the media file.
 * prepareLaunchers assigns customLauncherFiles, which createContentFile and writeTarArchive use,
 * so it has to run before them. The SHA-256 and MD5 digests are inherited fields that
 * writeInstallerFile updates as the media file is written.
 */
package com.install4j.compiler.unix;

import com.welneria.internal.io.FileUtil;
import com.welneria.internal.util.ProgressRange;
import com.install4j.ArchiveInputFilter;
import com.install4j.archive.ArchiveOptions;
import com.install4j.archive.tar.TarArchive;
import com.install4j.launcher2.BuildException;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.JavaLauncherConfig;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.MediaCompiler2;
import com.install4j.compiler.build.ExecutableHelper;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.compiler.build.IconFileResolver;
import com.install4j.compiler.build.LauncherGenerator;
import com.install4j.compiler.build.VmOptionsWriter;
import com.install4j.compiler.macos.MacosCompiler;
import com.install4j.compiler.params.ParamsFileBuilder;
import com.install4j.compiler.params.UnixCompilerStrategy;
import com.install4j.config.InstallerType;
import com.install4j.config.LauncherConfig;
import com.install4j.config.application.ApplicationType;
import com.install4j.config.distribution.FileEntry;
import com.install4j.config.distribution.OverwriteMode;
import com.install4j.config.distribution.UninstallMode;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.launcher.TextContent;
import com.install4j.config.media.UnixInstallerMedia;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.jetbrains.annotations.NotNull;

public class UnixInstallerBuilder extends MediaCompiler2 {
    private static final String PLATFORM_NAME = "unix";

    public UnixInstallerBuilder(UnixInstallerMedia media, MediaBuilder builder) {
        super(media, builder);
    }

    @Override
    protected ParamsFileBuilder createMediaBuilder() throws BuildException {
        return new UnixCompilerStrategy(this);
    }

    @Override
    protected String getFallbackName() {
        return getMediaFileName() + getContext().getExtensionVariable("unixInstallerExtension", "");
    }

    @Override
    protected void compileLauncher(Launcher2 launcher, ProgressRange progressRange, List<String> dependentFiles, Map<String, String> externalDirectories) throws BuildException, InterruptedException {
        try {
            String executablePath;
            getLogger().info("Generating launcher script file");

            executablePath = ExecutableHelper.getExecutablePath(launcher, this);
            // The launcher script is written to the output directory and then registered in the
            // file store at its executable path, with the launcher's Unix mode as node info.
            File launcherFile = new UnixLauncherWriter(launcher, this).createLauncher(getOutputDirectory());

            FileTreeNode installerDir = getFileStore().getOrCreateDirectory("");
            ExecutableHelper.forEachIconFile(launcher, false,
                    (fileName, file) -> installerDir.addEntry(fileName, file)
                            .setTree(new FileEntry(getContext().getProjectConfig(), OverwriteMode.ALWAYS, UninstallMode.ALWAYS)));

            ExecutableConfig executableEntryConfig = launcher.getExecutableSettings().getExecutableConfig();
            File iconFile = IconFileResolver.getIconFile(launcher);
            // A PNG icon named after the executable is added only when an icon file resolves and
            // the executable config marks the icon as set.
            if (iconFile != null && launcher.getExecutableSettings().getExecutableConfig().isIconSet()) {
                installerDir.addEntry(executableEntryConfig.getExecutableName(true) + ".png", iconFile)
                        .setTree(new FileEntry(getContext().getProjectConfig(), OverwriteMode.ALWAYS, UninstallMode.ALWAYS));
            }

            FileTreeNode installerFileNode = getFileStore().addEntryPath(executablePath, launcherFile, null, true);
            installerFileNode.setTree(new FileTreeNode.StringNodeInfo(launcher.getUnixMode()));
            String vmoptionsFile = executablePath + ".vmoptions";

            VmOptionsWriter vmOptionsWriter = new VmOptionsWriter(this);
            // The vmoptions path is reported as a dependent file only when the writer says it
            // actually created the file.
            boolean vmoptionsFileCreated = vmOptionsWriter.writeOptionsFile(getFileStore(), launcher, vmoptionsFile, false);

            if (vmoptionsFileCreated) {
                dependentFiles.add(vmoptionsFile);
            }
        } catch (IOException e) {
            // IOExceptions are rethrown as BuildException, keeping the message and the cause.
            throw new BuildException("Error creating script: " + e.getMessage(), e);
        }
    }

    @Override
    public String getTypeName() {
        return PLATFORM_NAME;
    }

    @Override
    protected File createContentFile(ProgressRange progressRange, FileTreeNode installerDirTree, Set<String> executableFileNamesSet) throws InterruptedException, IOException, BuildException {
        // The tar build gets the first 30% of this step's progress and the final file write gets
        // the remaining 70%.
        ProgressRange installerDirProgressRange = new ProgressRange(0, 0.3f, progressRange);
        ProgressRange archiveProgressRange = new ProgressRange(0.3f, 1, progressRange);

        long totalBytes = 0;
        List<FileTreeNode> executableFileNodes = new ArrayList<>();
        // Only direct children whose names are in the set count as executables; their sizes add up
        // to totalBytes, and their order fixes the order of the index and of the file data.
        for (FileTreeNode installerDirTreeNode : installerDirTree.getChildren()) {
            if (executableFileNamesSet.contains(installerDirTreeNode.getName2())) {
                totalBytes += installerDirTreeNode.getSize();
                executableFileNodes.add(installerDirTreeNode);
            }
        }

        // The index is built from the same list and order that collectFiles uses later, so each
        // name and size in it matches the data block written at that position.
        byte[] originalEntryIndex = writeEntryIndex(executableFileNodes);
        Launcher2 launcher = addJreBundle();

        // The wrapper class is generated before writeTarArchive, which may build the custom
        // launcher jar for this launcher.
        customLauncherFiles.generateWrapperClass(launcher);
        // createTempFile leaves an empty file, so the append-mode stream in writeTarArchive starts
        // writing at offset zero.
        File installerDirFileLocation = File.createTempFile("installer", "", getOutputDirectory());
        writeTarArchive(installerDirFileLocation, installerDirTree, executableFileNamesSet, installerDirProgressRange, launcher);
        // For example, executables of 1000 and 500 bytes, a 2000-byte tar and a 30-byte index give
        // dataLength 3500, data length 3530 and archive offset 2000.
        long dataLength = totalBytes + installerDirFileLocation.length();

        List<File> entryFiles = new ArrayList<>(collectFiles(executableFileNodes));
        entryFiles.add(installerDirFileLocation);

        UnixLauncherWriter unixLauncherWriter = new UnixLauncherWriter(launcher, this);
        unixLauncherWriter.setArchiveOffset(installerDirFileLocation.length());
        unixLauncherWriter.setDataLength(dataLength + originalEntryIndex.length);
        File launcherFile = unixLauncherWriter.createLauncher(getOutputDirectory());
        File mediaFileLocation = new File(getOutputDirectory(), getFallbackName());
        // The progress total is dataLength because the listener is used only while the executables
        // and the tar are copied; the launcher script and the index are not counted.
        writeInstallerFile(mediaFileLocation, launcherFile, originalEntryIndex, entryFiles, getContext().newProgressListener(dataLength, getLogger(), archiveProgressRange));
        // The launcher script and the tar are temporary; their bytes are already copied into the
        // media file.
        launcherFile.delete();
        installerDirFileLocation.delete();
        return mediaFileLocation;
    }

    @Override
    protected ArchiveOptions.EntryFilter createJreFilter(ArchiveInputFilter jreFilter) throws BuildException {
        return MacosCompiler.relativizeJreBundle(super.createJreFilter(jreFilter), jreFilter);
    }

    private static List<File> collectFiles(List<FileTreeNode> executableFileNodes) {
        List<File> executableFiles = new ArrayList<>();
        for (FileTreeNode executableFileNode : executableFileNodes) {
            executableFiles.add(executableFileNode.getFile());
        }
        return executableFiles;
    }

    private byte[] writeEntryIndex(List<FileTreeNode> executableFileNodes) throws IOException {
        // The stream writes big-endian values: an int marker, an int count, then per node a
        // writeUTF name (2-byte length plus bytes) and an 8-byte size. For example, one node "a"
        // of size 10 gives 4 + 4 + 3 + 8 = 19 bytes.
        ByteArrayOutputStream entryINdexBytes = new ByteArrayOutputStream();
        DataOutputStream indexOut = new DataOutputStream(entryINdexBytes);
        // magic number of the entry index
        indexOut.writeInt(0xe8e413d5);
        indexOut.writeInt(executableFileNodes.size());
        for (FileTreeNode executableFileNode : executableFileNodes) {
            indexOut.writeUTF(executableFileNode.getName2());
            indexOut.writeLong(executableFileNode.getSize());
        }
        return entryINdexBytes.toByteArray();
    }

    private void writeInstallerFile(File mediaFileLocation, File launcherFile, byte[] indexBytes, List<File> entryFiles, MediaBuilder.ProgressListener finalOut)
            throws IOException, InterruptedException {
        // The SHA-256 digest sees every byte of the media file, but only while SHA-256 sums are
        // enabled. The MD5 digest is chained on top, only when MD5 sums are enabled, so both cover
        // the same bytes.
        try (DigestOutputStream zipOut = new DigestOutputStream(new BufferedOutputStream(new FileOutputStream(mediaFileLocation)), sha256Digest)) {
            zipOut.on(getContext().isSha256SumsEnabled());
            OutputStream md5Stream = zipOut;
            if (getContext().isMd5SumsEnabled()) {
                md5Stream = new DigestOutputStream(md5Stream, md5Digest);
            }
            try (InputStream is = new FileInputStream(launcherFile)) {
                FileUtil.copy(is, md5Stream);
            }
            // The index follows the launcher script directly and comes before the executable and
            // tar data it describes.
            md5Stream.write(indexBytes);
            for (File buildEntry : entryFiles) {
                try (InputStream is = new FileInputStream(buildEntry)) {
                    // Only the entry files report progress, which matches the dataLength total
                    // given to the listener.
                    FileUtil.copy(is, md5Stream, finalOut);
                }
            }
        }
    }

    private void writeTarArchive(File installerDirFileLocation, FileTreeNode installerDirTree, Set<String> executableFileNamesSet, ProgressRange installerDirProgressRange, Launcher2 launcher)
            throws IOException, InterruptedException, BuildException {
        try (TarArchiveOutputStream zipOut = new TarArchiveOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(installerDirFileLocation, true))))) {
            // POSIX big-number mode lets commons-compress record sizes and other numeric fields
            // too large for the classic tar header in PAX headers instead of failing.
            zipOut.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            // The total covers the tree entries copied through the listener; the runtime jar and
            // the launcher jar are copied without progress reporting.
            long totalUnpackedSize = sumUnpackedSize(executableFileNamesSet, installerDirTree);
            MediaBuilder.ProgressListener progressListener = getContext().newProgressListener(totalUnpackedSize, getLogger(), installerDirProgressRange);
            addTarEntries(executableFileNamesSet, zipOut, progressListener, installerDirTree, "");
            File runtimeJar = getRuntimeJarFile();
            if (collectRuntimeEntries(false)) {
                // If the splitter returns null, the unpacked runtime jar is kept.
                File targetFile = getContext().getMediaSplitter().packFileTo(getRuntimeJarFile(), new File(runtimeJar.getAbsolutePath() + ".pack"), getLogger());
                if (targetFile != null) {
                    runtimeJar = targetFile;
                }
            }
            addFileEntry(zipOut, runtimeJar);
            // The custom launcher jar is built and added only when the launcher is launchable.
            File customLauncherFile = getCustomLauncherFiles().isLaunchable(launcher) ? getCustomLauncherFiles().buildLauncherJar(launcher) : null;
            if (customLauncherFile != null) {
                addFileEntry(zipOut, customLauncherFile);
            }
        }
    }

    private void addFileEntry(TarArchiveOutputStream zipOut, File targetFile) throws IOException {
        try (FileInputStream fis = new FileInputStream(targetFile)) {
            TarArchiveEntry tarArchiveEntry = new TarArchiveEntry(targetFile);
            // The entry uses only the file's simple name, so it sits at the archive root.
            tarArchiveEntry.setName(targetFile.getName());
            TarArchive.clearOwner(tarArchiveEntry);
            zipOut.putArchiveEntry(tarArchiveEntry);
            FileUtil.copy(fis, zipOut);
            zipOut.closeArchiveEntry();
        }
    }

    private void addTarEntries(Set<String> executableFileNamesSet, TarArchiveOutputStream zipOut, MediaBuilder.ProgressListener progressListener, FileTreeNode installerDirTree, String parentPrefix) throws IOException, InterruptedException {
        for (FileTreeNode node : installerDirTree.getChildren()) {
            // The executables are skipped only at the top level; recursive calls pass an empty
            // set, so nested files with the same names are still archived.
            if (executableFileNamesSet.contains(node.getName2())) {
                continue;
            }
            if (node.isDirectory()) {
                // Directory entries are built from the output directory, which supplies directory
                // metadata, and are then renamed to the node's prefixed path.
                TarArchiveEntry tarArchiveEntry = new TarArchiveEntry(getOutputDirectory());
                tarArchiveEntry.setName(parentPrefix + node.getName2());
                TarArchive.clearOwner(tarArchiveEntry);
                zipOut.putArchiveEntry(tarArchiveEntry);
                zipOut.closeArchiveEntry();
                addTarEntries(Collections.emptySet(), zipOut, progressListener, node, parentPrefix + node.getName2() + "/");
            } else {
                TarArchiveEntry tarArchiveEntry = new TarArchiveEntry(node.getFile());
                tarArchiveEntry.setName(parentPrefix + node.getName2());
                TarArchive.clearOwner(tarArchiveEntry);
                zipOut.putArchiveEntry(tarArchiveEntry);
                FileInputStream fis = new FileInputStream(node.getFile());
                FileUtil.copy(fis, zipOut, progressListener);
                fis.close();
                zipOut.closeArchiveEntry();
            }

        }
    }

    @Override
    protected boolean collectRuntimeEntries(boolean runAsAdminNecessary) {
        // This returns true only when admin rights are required and the inherited check, given
        // true, also returns true.
        return runAsAdminNecessary && super.collectRuntimeEntries(true);
    }

    /**
     * The skip and recursion rules match addTarEntries, so this total equals the bytes that
     * addTarEntries copies through the progress listener.
     */
    private long sumUnpackedSize(Set<String> executableFileNamesSet, FileTreeNode installerDirTree) {
        long total = 0;
        for (FileTreeNode installerDirTreeNode : installerDirTree.getChildren()) {
            if (executableFileNamesSet.contains(installerDirTreeNode.getName2())) {
                continue;
            }
            if (installerDirTreeNode.isDirectory()) {
                total += sumUnpackedSize(Collections.emptySet(), installerDirTreeNode);
            } else {
                total += installerDirTreeNode.getSize();
            }
        }
        return total;
    }

    @NotNull
    private Launcher2 addJreBundle() throws IOException, BuildException {
        // The installer launcher config is named after the project, keeps validation on and takes
        // the installer arguments plus the pre-created JRE's arguments. It then gets the external
        // roots, the internal name "installer" and the INSTALL application's custom script.
        LauncherConfig installerConfig = createInstallerConfig();
        installerConfig.getLauncherEntry().setName(getProjectConfig().getTemplates().getName(true));
        installerConfig.getInstallerSettings().setSkipValidation(false);
        JavaLauncherConfig javaConfig = installerConfig.getJavaConfig();
        setInstallerArguments(javaConfig);

        javaConfig.setArguments(loadPreCreatedJre().getArguments());
        ExecutableHelper.applyExternalRoots(getProjectConfig(), installerConfig);

        Launcher2 launcher = new Launcher2(getProjectConfig(), installerConfig);
        launcher.setInternalName("installer");
        launcher.getCustomScriptContent().copyFrom(getInstallAction());
        return launcher;
    }

    private TextContent getInstallAction() {
        return getProjectConfig().getMedia().findApplicationByType(ApplicationType.INSTALL).getCustomScript();
    }

    @Override
    protected void prepareMediaFiles(FileTreeNode installerDirTree) {
        // Extra files are added only for regular installers, while the Mac library files depend
        // only on the extras being supported; both go to the top level under their file names.
        if (getProjectConfig().getMedia().getInstallerType() == InstallerType.REGULAR) {
            for (CompilerExtras.ExtraFile extraFile : CompilerExtras.getExtraFiles()) {
                File file = extraFile.getFile();
                installerDirTree.addEntry(file.getName(), file);
            }
        }

        if (CompilerExtras.isExtraSupported(getContext())) {
            for (File file : MacosCompiler.getMacLibraryFiles()) {
                installerDirTree.addEntry(file.getName(), file);
            }
        }
    }

    @Override
    protected void prepareLaunchers(List<Launcher2> launchers) throws IOException, BuildException {
        // This assignment replaces the generator that createContentFile and writeTarArchive use.
        customLauncherFiles = new LauncherGenerator(this, launchers);
    }

    @Override
    @NotNull
    public String getInstallerName() {
        return getInstallerConfig2().getResolvedMediaFileName();
    }
}
