/*
 * Base class for compilers that pack a media set into one archive file. buildInstaller spends the
 * first 5% of progress compiling launchers and the rest in writeMediaFile. writeMediaFile opens
 * the output stream through SHA-256 and optional MD5 digest streams, and has the subclass create
 * the archive writer. It then writes the install directory entries, the runtime and the build id,
 * the file tree and the JRE. It returns a ContentCallable that writes downloadable components and
 * stats, calls beforeWrite and finishes the archive. archiveWriter and contentCollector are only
 * set inside writeMediaFile, so every method that uses them needs that call to have happened.
 */
package com.install4j.compiler;

import com.welneria.internal.util.ProgressRange;
import com.install4j.ArchiveInputFilter;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.ArchiveOptions;
import com.install4j.compiler.build.CustomCodeBuilder;
import com.install4j.compiler.build.ExecutableHelper;
import com.install4j.compiler.build.FileEntryRule;
import com.install4j.compiler.build.FileModeRule;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.compiler.build.FileTreeWriter;
import com.install4j.config.component.Component2;
import com.install4j.config.component.ComponentNode;
import com.install4j.config.distribution.Root;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.media.AbstractMediaSet;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.launcher.ConsoleFormatter;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class MediaCompiler extends MediaSetCompiler {

    /**
     * Always uses '/', whatever separatorChar is, and is resolved against the install base.
     */
    private static final String INSTALL_DIR_PREFIX = ".install4j/";

    private ArchiveBuilder archiveWriter;
    /**
     * The char and its one-character string form are set together in the constructor and must stay
     * in step.
     */
    private char separatorChar;
    private String separator;
    /**
     * Null until writeMediaFile runs; getScript returns null before then.
     */
    private FileEntryRule contentCollector = null;

    protected MediaCompiler(InstallerConfigBase project, MediaBuilder mediaBuilder, char separatorChar) {
        super(project, mediaBuilder);
        this.separatorChar = separatorChar;
        separator = Character.toString(separatorChar);
    }

    @Override
    public boolean hasLauncherOptions() {
        // Launcher options apply only if at least one component id survives the exclusions.
        return super.hasLauncherOptions() && !getUnexcludedComponents().isEmpty();
    }

    @Override
    public boolean matchesLauncherOptions(Component2 component2) {
        return super.matchesLauncherOptions(component2) && getUnexcludedComponents().contains(component2.getId());
    }

    protected abstract ArchiveBuilder createArchiveWriter(OutputStream outputStream, ProgressRange progressRange) throws IOException, BuildException;

    protected abstract void initLanguage() throws BuildException, IOException, InterruptedException;

    protected ArchiveBuilder getArchiveWriter() {
        return archiveWriter;
    }

    /**
     * Hook run by ContentCallable just before the archive is finished; does nothing by default.
     */
    protected void beforeWrite() throws IOException, BuildException, InterruptedException {
    }

    protected String getInstallBase() {
        // Ensures a trailing separator: with '/' both "app" and "app/" give "app/".
        return getArchiveConfig().getInstallDir(true) + (getArchiveConfig().getInstallDir(true).endsWith(separator) ? "" : separator);
    }

    @Override
    public MediaFileCallable buildInstaller(File outputDirectory, Set<String> requiredMavenArtifacts,  ProgressRange progressRange) throws BuildException, InterruptedException, IOException {
        Map<String, String> launcherExecutables = new HashMap<String, String>();
        List<String> tempFiles = new ArrayList<String>();

        // Launchers get the first 5% of progress; the media file takes 5% to 100%.
        compileLaunchers(new ProgressRange(0,.05f, progressRange), tempFiles, launcherExecutables);

        return writeMediaFile(new ProgressRange(0.05f,1f, progressRange), tempFiles, outputDirectory, requiredMavenArtifacts, launcherExecutables);
    }

    @Override
    protected boolean isInstallerBuild() {
        return true;
    }

    protected boolean loadPreCreatedJre() {
        return false;
    }

    public AbstractMediaSet getArchiveConfig() {
        return (AbstractMediaSet) super.getProject();
    }

    /**
     * Non-numeric ids print a stack trace and are skipped; with downloadableOnly, only Component2
     * nodes flagged downloadable are kept.
     */
    private Set<Integer> collectComponentIds(Collection<String> componentIds, boolean downloadableOnly) {
        Set<Integer> result = new HashSet<Integer>();

        for (String id : componentIds) {
            ComponentNode componentNode = getProjectConfig().getFileSettings().findComponent(id);
            if (downloadableOnly && !((componentNode instanceof Component2) && ((Component2)componentNode).getDownloadable())) {
                continue;
            }

            try {
                result.add(Integer.parseInt(id));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    protected MediaFileCallable writeMediaFile(ProgressRange progressRange, List<String> tempFiles, File outputDirectory, Set<String> requiredMavenArtifacts, Map<String, String> launcherExecutables) throws BuildException, IOException, InterruptedException {
        Logger logger = getLogger();
        logger.info("Creating media file: ");

        logger.setStatus("  ");
        File mediaFile;
        try {
            mediaFile = new File(getOutputDirectory(), getFallbackName());

            Set<Integer> selectedComponentSet = collectComponentIds(getArchiveConfig().getComponentIds(), false);
            Set<Integer> downloadableComponentSet = collectComponentIds(getUnexcludedComponents(), true);
            // Selected {1,2} and downloadable {2,3} leave downloadable {3} and make selected
            // {1,2,3}.
            downloadableComponentSet.removeAll(selectedComponentSet);
            selectedComponentSet.addAll(downloadableComponentSet);

            // The file collector is only initialised when at least one component id was selected.
            if (!selectedComponentSet.isEmpty()) {
                initFileCollector(tempFiles, launcherExecutables);
            }
            contentCollector = new FileModeRule(getFileStore(), fileCollector, selectedComponentSet);

            logger.verbose("Creating archive " + ConsoleFormatter.highlight(mediaFile.getPath()));
            // SHA-256 sits directly over the buffered file stream, and on() decides whether it
            // records anything.
            DigestOutputStream out = new DigestOutputStream(new BufferedOutputStream(new FileOutputStream(mediaFile)), sha256Digest);
            out.on(getContext().isSha256SumsEnabled());
            if (getContext().isMd5SumsEnabled()) {
                // The MD5 stream wraps the SHA-256 one, so both see every byte written.
                out = new DigestOutputStream(out, md5Digest);
            }
            ProgressRange archiveProgressRange = computeProgress(progressRange);
            archiveWriter = createArchiveWriter(out, archiveProgressRange);
            archiveWriter.setCompressionLevel(getCompressionLevel());
            getContext().setBuildFileTimes(archiveWriter);

            logger.setStatus("  ");
            try {
                final String installBase = getInstallBase();
                // For "opt/app/" the loop adds "opt" and stops at the final separator; a leading
                // separator stops it at once unless loadPreCreatedJre moves the search start past
                // index 0.
                int start = loadPreCreatedJre() ? 0 : -1;
                int index = installBase.indexOf(separatorChar, start +1);
                while (index > 0 && index < installBase.length() -1) {
                    // (7<<6)+(5<<3)+5 is 493, which is octal 755.
                    archiveWriter.addEntry(new ArchiveEntry2(installBase.substring(0, index), loadPreCreatedJre() ? (7 << 6) + (5 << 3) + 5 : contentCollector.getDirectoryMode(getFileStore()), getOutputDirectory()));
                    index = installBase.indexOf(separatorChar, index + 1);
                }
                archiveWriter.addEntry(new ArchiveEntry2(installBase, contentCollector.getDirectoryMode(getFileStore()), getOutputDirectory()));

                // The firstRun property defaults to true when unset.
                boolean firstRun = getContext().getBooleanProperty("firstRun", true);

                boolean customCodeNeeded = !getCompiledLaunchers().isEmpty();
                if (customCodeNeeded || firstRun) {
                    // The .install4j directory entry is written whenever custom code or a build id
                    // file follows.
                    archiveWriter.addEntry(new ArchiveEntry2(resolvePath(INSTALL_DIR_PREFIX), contentCollector.getDirectoryMode(getFileStore()), getOutputDirectory()));
                }

                if (customCodeNeeded) {
                    // Custom code is added first, then the language is initialised and the runtime
                    // shrunk, and only then is the runtime jar read.
                    new CustomCodeBuilder(true, false,  getBitness(), this, createMediaBuilder()).addToInstaller(getRootFolder(), getFileMap(), getCompiledLaunchers(), getProcessedInstallers(), createPackageInfo());
                    initLanguage();

                    shrinkRuntime();

                    File runtimeJar = getRuntimeJarFile();
                    archiveWriter.addEntry(new ArchiveEntry2(resolvePath(INSTALL_DIR_PREFIX + "i4jruntime.jar"), FileModeRule.regularMode, runtimeJar));
                }

                if (firstRun) {
                    // The build id file is only written on a first run.
                    archiveWriter.addEntry(new ArchiveEntry2(resolvePath(INSTALL_DIR_PREFIX + "build.uuid"), FileModeRule.regularMode, getContext().getBuildUuidFile()));
                }

                writeExternalFiles();

                // jre
                logger.updateProgress(null, progressRange.toAbsolute(.1f));
                // The JRE gets 10% to 20% of this method's progress range.
                writeJre(new ProgressRange(.1f, .2f, progressRange));

                // Stats are only produced if downloadable components remain and a download URL is
                // set.
                boolean createStats = !downloadableComponentSet.isEmpty() && !getArchiveConfig().getDownloadUrl(true).isEmpty();
                reserveDataFileName(requiredMavenArtifacts, createStats);
                // The archive is still open here; it is finished only when the returned callable
                // runs.
                return new ContentCallable(createStats, archiveProgressRange, downloadableComponentSet, mediaFile);
            } finally {
                logger.end();
            }
        } finally {
            // Both the inner and the outer finally call logger.end, so any exit ends it twice.
            logger.end();
        }
    }

    protected CustomCodeBuilder.StartupEntry createPackageInfo() throws IOException, BuildException {
        return null;
    }

    private List<String> getUnexcludedComponents() {
        List<String> unexcludedComponents = getArchiveConfig().getComponentIds();
        // Excluded ids are removed from the list returned by getComponentIds.
        unexcludedComponents.removeAll(getArchiveConfig().getExcludedComponents());
        return unexcludedComponents;
    }

    /**
     * Only component sets fully contained in includeComponents count. With 300 bytes of components
     * and 100 before them, the split is 0.75; for uncompressed content the total doubles to 600,
     * giving 600/700, about 0.857. The main range runs from 0 to the split point and the component
     * range from the split point to 1; the component range is returned.
     */
    private ProgressRange writeDownloadableComponents(ProgressRange progressRange, long sizeBeforeComponents, Set<Integer> includeComponents, File statsProperties) throws IOException, InterruptedException, BuildException {
        getLogger().info("Creating downloadable components");

        long componentsSize = 0;
        for (Set<Integer> componentSet : fileCollector.getComponentSets()) {
            if (!includeComponents.containsAll(componentSet)) {
                continue;
            }
            componentsSize += fileCollector.getComponentSize(componentSet);
        }

        ProgressRange componentProgressRange = progressRange;
        ProgressRange mainProgressRange = progressRange;
        // Guards against dividing zero by zero when there is nothing to measure.
        if (componentsSize + sizeBeforeComponents > 0) {
            long totalSize = componentsSize;
            if (isUncompressedContent()) {
                totalSize *= 2;
            }
            float start = ((float)totalSize) / ((float)totalSize + sizeBeforeComponents);
            componentProgressRange = new ProgressRange(start, 1.0f, progressRange);
            mainProgressRange = new ProgressRange(0.0f, start, progressRange);
        }

        Properties props = new Properties();
        String mediaName = getMediaFileName();
        int componentCounter = 0;
        float componentProgress = 0;
        for (Set<Integer> componentSet : fileCollector.getComponentSets()) {
            if (!includeComponents.containsAll(componentSet)) {
                continue;
            }

            componentProgress = compileContentSegment(
                    mainProgressRange, null, new HashSet<>(), props,
                    mediaName, componentCounter, componentsSize, componentProgress, componentSet
            );

            // Counts only the sets actually written; the count is stored as setCount.
            componentCounter++;
        }

        props.setProperty("dirName", getDataFileName());
        props.setProperty("setCount", String.valueOf(componentCounter));
        FileOutputStream out = new FileOutputStream(statsProperties);
        // The properties file is written outside the archive; call adds it afterwards if it
        // exists.
        getContext().storeProperties(props, out, "install4j content files");
        out.close();

        return componentProgressRange;
    }

    private void writeExternalFiles() throws IOException, InterruptedException, BuildException {
        // The main file store goes under the install base; afterwards each top-level directory
        // prefixed ".i4j_external_" is written to its mapped path under the base.
        FileTreeWriter.writeTree(archiveWriter, getFileStore(), getInstallBase(), true, contentCollector, getContext(), separatorChar, getOutputDirectory(), isLinkingEnabled());
        for (FileTreeNode node : getFileStore().getChildren()) {
            if (node.isDirectory()) {
                final String dirName = node.getName2();
                if (dirName.startsWith(".i4j_external_")) {
                    String externalDir = resolvePath(getFileMapper().mapName(dirName, getProjectConfig()));
                    FileTreeWriter.writeTree(
                            archiveWriter, node, externalDir, true,
                            contentCollector, getContext(), separatorChar, getOutputDirectory(), isLinkingEnabled()
                    );
                }
            }
        }
    }

    protected String getExternalDir(Root root) {
        return getInstallBase();
    }

    private ProgressRange computeProgress(ProgressRange progressRange) {
        ProgressRange jreProgress;
        // With a JRE bundle the archive shares the whole range; without one it starts at 20%.
        if (getJreBundle() != null) {
            jreProgress = progressRange;
        } else {
            jreProgress = new ProgressRange(.2f, 1, progressRange);
        }
        return jreProgress;
    }

    protected void writeJre(ProgressRange jreProgress) throws IOException, InterruptedException, BuildException {
        ArchiveInputFilter jreBundle = getJreBundle();
        if (jreBundle != null) {
            logJreAdded(jreBundle);

            File tempDir = new File(getOutputDirectory(), "jre_temp");
            final File sourceDir = jreBundle.getFile();
            // A temporary directory provides the source for the executable-mode JRE directory
            // entry before addJre fills it.
            tempDir.mkdir();
            archiveWriter.addEntry(new ArchiveEntry2(getJreDir(), FileModeRule.executableMode, tempDir));
            mapPath(sourceDir);
            ArchiveOptions.addJre(archiveWriter, sourceDir, getJreDir(), tempDir, separatorChar, jreProgress, getLogger(), getContext(), createJreFilter(jreBundle), createPostProcessor(), getJreHeapSize());
        }
    }

    protected int getJreHeapSize() {
        // Default heap value passed to ArchiveOptions.addJre; subclasses can override it.
        return 384;
    }

    protected String getJreDir() {
        return getInstallBase() + "jre/";
    }

    @Override
    public FileTreeNode getRootFolder() {
        // The same ".install4j/" name used for INSTALL_DIR_PREFIX, but looked up in the file
        // store.
        return getFileStore().getOrCreateDirectory(".install4j/");
    }

    protected final String resolvePath(String path) {
        return getInstallBase() + path;
    }

    private void appendLauncherProperties(Launcher2 n) throws IOException, InterruptedException {
        try {
            // The callback cannot throw checked exceptions, so they are wrapped here and unwrapped
            // below; the flag is true only for the "macos" platform value.
            ExecutableHelper.forEachIconFile(n, getProject().getPlatformType().getXMLValue().equals("macos"), (name1, tempFile) -> {
                try {
                    archiveWriter.addEntry(new ArchiveEntry2(resolvePath(INSTALL_DIR_PREFIX) + name1, FileModeRule.regularMode, tempFile));
                } catch (IOException|InterruptedException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (RuntimeException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException)e.getCause();
            } else if (e.getCause() instanceof InterruptedException) {
                throw (InterruptedException)e.getCause();
            } else {
                // Runtime exceptions with any other cause are rethrown unchanged.
                throw e;
            }
        }
    }


    protected final void writeAllLaunchers() throws IOException, InterruptedException {
        List<Launcher2> compiledNodes = getCompiledLaunchers();
        for (Launcher2 compiledNode : compiledNodes) {
            appendLauncherProperties(compiledNode);
        }
    }

    protected void addFileEntry(File file, int fileMode) throws IOException, InterruptedException {
        // Placed in .install4j under the file's own name, so files with the same name overwrite
        // the same path.
        getArchiveWriter().addEntry(new ArchiveEntry2(resolvePath(INSTALL_DIR_PREFIX + file.getName()), fileMode, file));
    }

    protected FileEntryRule getScript() {
        return contentCollector;
    }

    protected final boolean isLargeTarFailureEnabled() {
        // The failLargeTar property defaults to false.
        return getContext().getBooleanProperty("failLargeTar", false);
    }

    @Override
    public InstallerConfigBase getProject() {
        return getArchiveConfig();
    }

    /**
     * Second stage of writeMediaFile; it uses the enclosing compiler's archiveWriter and finishes
     * the archive, so it belongs to one build and should be called once.
     */
    public class ContentCallable implements MediaFileCallable {

        private final boolean statsEnabled;
        private final ProgressRange progressRange;
        private final Set<Integer> componentSet;
        private final File mediaFile;

        public ContentCallable(boolean statsEnabled, ProgressRange progressRange, Set<Integer> componentSet, File mediaFile) {
            this.statsEnabled = statsEnabled;
            this.progressRange = progressRange;
            this.componentSet = componentSet;
            this.mediaFile = mediaFile;
        }

        public boolean isStatsEnabled() {
            return statsEnabled;
        }

        @NotNull
        @Override
        public File call() throws Exception {
            // downloadable components
            if (statsEnabled) {
                File statsProperties = new File(getOutputDirectory(), "stats.properties");
                // Bytes already written serve as the size before components, and the returned
                // component range becomes the writer's progress range for the rest of the writing.
                archiveWriter.setProgress(writeDownloadableComponents(
                        progressRange, archiveWriter.getBytesWritten(), componentSet, statsProperties
                ));
                // stats.properties is only added if writeDownloadableComponents actually produced
                // the file.
                if (statsProperties.isFile()) {
                    archiveWriter.addEntry(new ArchiveEntry2(resolvePath(INSTALL_DIR_PREFIX + "stats.properties"), FileModeRule.regularMode, statsProperties));
                }
            }

            beforeWrite();

            // finish runs after beforeWrite, so subclass additions still get into the archive.
            archiveWriter.finish();

            return mediaFile;
        }
    }

}
