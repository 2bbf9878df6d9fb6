/*
 * Runs the external pack200 tool from a configured JDK over jar files and caches each result by
 * canonical path so that the same jar is packed only once per packer. packFiles walks a
 * FileTreeNode tree, picks the jars that need packing, packs them on a small thread pool or one
 * after another, and swaps each node's file for the packed temp file. It returns a map from each
 * swapped node to its original file. The constructor stores a message when no pack200 executable
 * is found, and runPack throws when none was set. Signed-jar checks are cached per file and decide
 * both the skip rule and the segment-limit option.
 */
package com.install4j.compiler.build;

import com.install4j.compiler.MediaBuilder;
import com.install4j.config.editor.JdkConfig;
import com.install4j.jdk.JdkTools;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;
import com.install4j.runtime.util.VersionCheck;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.jetbrains.annotations.Nullable;

public class Pack200Packer {
    /**
     * Passed to VersionCheck.checkCompatible with the JDK version to pick which error message to
     * report.
     */
    public static final String PACK200_LAST_JDK_VERSION = "14";
    private static final String NO_PACK200_JDK_MESSAGE = "No JDK with Pack200 was configured for the current project";

    /**
     * Set whenever a JDK config is given, even if no file exists at that path; stays null
     * otherwise.
     */
    private File pack200Executable;

    /**
     * Caches all jars that have been packed so far so that identical files don't
     * have to be packed twice.
     */
    private Map<File, File> packedFiles = new HashMap<File, File>();

    private MediaBuilder buildContext;
    /**
     * When true, every jar is packed with "--segment-limit=-1", not just signed ones.
     */
    private final boolean unlimitedSegments;
    private final File tempDir;
    /**
     * Read from the project templates; when true, needsPacking rejects signed jars.
     */
    private final boolean skipSignedJars;
    @Nullable
    private final String configurationError;
    /**
     * Keyed by the File object as passed in, not its canonical form.
     */
    private final Map<File,Boolean> signatureCache = new HashMap<File, Boolean>();

    /**
     * The error message is chosen here, but construction does not fail; callers read it with
     * getConfigurationError.
     */
    public Pack200Packer(MediaBuilder buildContext, boolean unlimitedSegments, JdkConfig jdkConfig, File tempDir) throws IOException {
        this.buildContext = buildContext;
        this.unlimitedSegments = unlimitedSegments;
        this.tempDir = tempDir;
        this.skipSignedJars = buildContext.getProjectConfig().getTemplates().isExcludeSignedFromPacking();

        String configurationError = null;
        if (jdkConfig != null) {
            this.pack200Executable = JdkTools.getExecutable("pack200", new File(jdkConfig.getJavaHome()));
            if (!pack200Executable.isFile()) {
                if (VersionCheck.checkCompatible(PACK200_LAST_JDK_VERSION, jdkConfig.getVersion())) {
                    configurationError = "Cannot use Pack200 because the configured JDK version for the current project is larger than 13";
                } else {
                    configurationError = NO_PACK200_JDK_MESSAGE;
                }
            }
        } else {
            configurationError = NO_PACK200_JDK_MESSAGE;
        }
        this.configurationError = configurationError;
    }

    /**
     * The two setStatus calls are each matched by an end call in its own finally block, so the
     * logger is unwound even when packing throws.
     */
    public Map<FileTreeNode,File> packFiles(FileTreeNode fileTreeNode, Logger logger, boolean signedComponentsOnly) throws IOException, InterruptedException, BuildException {
        final Map<FileTreeNode, File> map = new HashMap<FileTreeNode, File>();
        logger.setStatus("  ");
        try {

            List<FileTreeNode> toPack = new ArrayList<FileTreeNode>();
            collectPackTargets(toPack, fileTreeNode, map, signedComponentsOnly);

            if (!toPack.isEmpty()) {
                logger.info("Applying Pack200 to " + toPack.size() + " file" + (toPack.size() > 1 ? "s" : "") + ":");
                logger.setStatus("  ");
                try {
                    // The "packThreads" build property overrides the default of two threads on
                    // multi-processor machines and one otherwise. A pool is used only with more
                    // than one thread and more than one jar.
                    int threadCount = buildContext.getIntProperty("packThreads", Runtime.getRuntime().availableProcessors() > 1 ? 2 : 1);
                    if (threadCount > 1 && toPack.size() > 1) {
                        ExecutorService executorService = Executors.newFixedThreadPool(threadCount);

                        // invokeAll waits for every task, then the futures are checked in order
                        // and the first failure is rethrown. IOException, RuntimeException and
                        // Error keep their type; other checked causes are wrapped in
                        // RuntimeException.
                        final List<Future<Object>> futures = executorService.invokeAll(buildPackTasks(toPack, map, logger));
                        for (Future<Object> future : futures) {
                            try {
                                future.get();
                            } catch (ExecutionException e) {
                                if (e.getCause() instanceof IOException) {
                                    throw (IOException) e.getCause();
                                } else if (e.getCause() instanceof RuntimeException) {
                                    throw (RuntimeException) e.getCause();
                                } else if (e.getCause() instanceof Error) {
                                    throw (Error) e.getCause();
                                } else {
                                    throw new RuntimeException(e.getCause());
                                }
                            }
                        }
                        executorService.shutdown();
                    } else {
                        for (FileTreeNode node : toPack) {
                            File tempPackedFile = packToTempFile(node.getFile(), logger);
                            if (tempPackedFile != null) {
                                storePackedFile(map, node, tempPackedFile);
                            }
                        }
                    }

                } finally {
                    logger.end();
                }

            }
        } finally {
            logger.end();
        }

        return map;
    }

    /**
     * Synchronized because pool threads call it and the map is a plain HashMap. The original file
     * is recorded before the node is pointed at the packed file.
     */
    private synchronized void storePackedFile(Map<FileTreeNode, File> map, FileTreeNode node, File tempPackedFile) {
        map.put(node, node.getFile());
        node.setFile(tempPackedFile);
    }

    /**
     * Sorts toPack in place from largest to smallest, so the longest jobs start first. Sizes 5, 20
     * and 10 run as 20, 10, 5.
     */
    private List<Callable<Object>> buildPackTasks(List<FileTreeNode> toPack, final Map<FileTreeNode, File> map, final Logger logger) {
        List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
        // sort by expected time
        toPack.sort((o1, o2) -> {
            long result = o2.getSize() - o1.getSize();
            if (result > 0) {
                return 1;
            } else if (result < 0) {
                return -1;
            } else {
                return 0;
            }
        });

        for (final FileTreeNode node : toPack) {
            callables.add(() -> {
                File tempPackedFile = packToTempFile(node.getFile(), logger);
                if (tempPackedFile != null) {
                    storePackedFile(map, node, tempPackedFile);
                }
                return null;
            });
        }
        return callables;
    }

    /**
     * Recurses into directories on a copy of the child list. Cached jars are swapped at once, and
     * the rest go to toPack. The return value estimates work as three times each queued jar's
     * length.
     */
    private long collectPackTargets(List<FileTreeNode> toPack, FileTreeNode fileTreeNode, Map<FileTreeNode, File> map, boolean signedComponentsOnly) throws IOException, BuildException {
        final List<FileTreeNode> children = new ArrayList<>(fileTreeNode.getChildren());
        long estimatedPackingTime = 0;
        for (FileTreeNode child : children) {
            // In signed-components mode, symlinked entries are skipped whether they are files or
            // directories.
            if (signedComponentsOnly && child.isSymlink()) {
                continue;
            }
            if (child.isDirectory()) {
                estimatedPackingTime += collectPackTargets(toPack, child, map, signedComponentsOnly);
            } else {
                File file = child.getFile();
                if (needsPacking(file)) {
                    final File tempPackedFile = packedFiles.get(file.getCanonicalFile());
                    if (tempPackedFile != null) {
                        storePackedFile(map, child, tempPackedFile);
                    } else {
                        toPack.add(child);
                        estimatedPackingTime += file.length() * 3;
                    }
                }
            }
        }
        return estimatedPackingTime;
    }

    /**
     * A jar is packed only if its path ends in ".jar", it has no sibling "<name>.nopack" file, and
     * it is not signed when signed jars are excluded. For example, lib/a.jar next to
     * lib/a.jar.nopack is skipped.
     */
    private boolean needsPacking(File file) throws IOException, BuildException {
        return file.getPath().endsWith(".jar") && !new File(file.getParent(), file.getName() + ".nopack").isFile() && 
                (!skipSignedJars || !isSignedJar(file));
    }

    private boolean isSignedJar(File file) throws BuildException {
        Boolean isSigned = signatureCache.get(file);
        if (isSigned == null) {
            isSigned = hasDigestSignature(file, buildContext);
            signatureCache.put(file, isSigned);
        }
        return isSigned;
    }

    /**
     * this is a little simplistic, it assumes it's signed if there is an xxDigest field anywhere in the manifest
     */
    public static boolean hasDigestSignature(File jar, MediaBuilder buildContext) throws BuildException {
        // The jar is opened without verification, and the check stops at the first per-entry
        // attribute whose name ends in "Digest".
        boolean hasDigestSignature = false;
        try (JarFile jarFile = new JarFile(jar, false)) {
            final Manifest manifest = jarFile.getManifest();
            if (manifest != null && manifest.getEntries() != null) {
                for (Attributes attributes : manifest.getEntries().values()) {
                    for (Object key : attributes.keySet()) {
                        if (key.toString().endsWith("Digest")) {
                            hasDigestSignature = true;
                            break;
                        }
                    }
                    if (hasDigestSignature) break;
                }
            }
        } catch (IOException e) {
            // A null buildContext or an unset "failOnPack200" property turns a read error into a
            // printed stack trace and a false result.
            if (buildContext != null && buildContext.getBooleanProperty("failOnPack200", false)) {
                throw new BuildException(e);
            } else {
                e.printStackTrace();
            }
        }
        return hasDigestSignature;
    }

    /**
     * Returns null when the jar does not need packing; otherwise it returns the cached or newly
     * created temp file.
     */
    public File packFile(File jar, Logger logger) throws IOException, InterruptedException, BuildException {
        return packToTempFile(jar, logger);
    }

    /**
     * Writes straight to targetFile without caching and with no pack options.
     */
    public File packFileTo(File jar, File targetFile, Logger logger) throws IOException, InterruptedException, BuildException {
        if (runPack(jar, jar.getName(), targetFile, null, logger)) {
            return targetFile;
        } else {
            targetFile.delete();
            return null;
        }
    }

    /**
     * Arguments are, in order: lines from a ".packoptions" file, the unlimited segment limit for
     * signed jars or when requested, the pass-file entries, and the SourceDebugExtension attribute
     * option. The cancel check comes before any work.
     */
    private boolean runPack(File jar, String displayName, File packedFile, List<String> packOptions, Logger logger) throws IOException, InterruptedException, BuildException {
        if (buildContext.isCanceled()) {
            throw new InterruptedException();
        }

        final List<String> args = new ArrayList<String>();
        if (packOptions != null) {
            args.addAll(packOptions);
        }
        if (isSignedJar(jar) || unlimitedSegments) {
            args.add("--segment-limit=-1");
        }
        args.add("--pass-file=META-INF/versions");
        args.add("--pass-file=module-info.class");
        args.add("--class-attribute=SourceDebugExtension=");

        if (pack200Executable == null) {
            throw new BuildException(NO_PACK200_JDK_MESSAGE);
        }
        JdkTools.runPack200(jar, packedFile, pack200Executable, args);

        // The packed file takes the jar's timestamp.
        packedFile.setLastModified(jar.lastModified());
        logger.info("Packed " + displayName);
        return true;
    }

    private File packToTempFile(File jar, Logger logger) throws IOException, InterruptedException, BuildException {
        if (!needsPacking(jar)) {
            return null;
        }

        // Options are read next to the path as given, before it is made canonical, while the cache
        // below is keyed by the canonical file.
        final List<String> packOptions = readPackOptions(jar, logger);
        jar = jar.getCanonicalFile();
        File packedFile = packedFiles.get(jar);
        if (packedFile == null) {
            packedFile = File.createTempFile("i4j", ".pack", tempDir);
            if (!runPack(jar, jar.getName(), packedFile, packOptions, logger)) {
                packedFile.delete();
                packedFile = null;
            } else {
                // Cached temp files are removed when the JVM exits, not when the packer is
                // dropped.
                packedFile.deleteOnExit();
                packedFiles.put(jar, packedFile);
            }
        }

        return packedFile;
    }

    /**
     * Packs jar but takes its display name and pack options from originalJar, so a copy elsewhere
     * still uses the options stored next to the original. The result is a new "i4j*.pack" file in
     * dir.
     */
    public File packIntoDirectory(File jar, File originalJar, File dir, Logger logger) throws IOException, BuildException, InterruptedException {
        final File newFile = File.createTempFile("i4j", ".pack", dir);
        if (runPack(jar, originalJar.getName(), newFile, readPackOptions(originalJar, logger), logger)) {
            return newFile;
        } else {
            newFile.delete();
            return null;
        }
    }

    @Nullable
    public String getConfigurationError() {
        return configurationError;
    }

    @Nullable
    private static List<String> readPackOptions(File originalJar, Logger logger) {
        List<String> packOptions = null;
        final File packoptionsFile = new File(originalJar.getParent(), originalJar.getName() + ".packoptions");
        if (packoptionsFile.isFile()) {
            try {
                packOptions = Files.readAllLines(packoptionsFile.toPath(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                logger.warning("Could not read pack200 options from " + packoptionsFile.getAbsolutePath() + ": " + e, "pack200OptionsFileNotReadable");
            }
        }
        return packOptions;
    }

    /**
     * Returns 0 for files shorter than 6 bytes or with a different leading int; otherwise it skips
     * one encoded value and returns the next.
     */
    private static long readPackedSize(File packedFile) throws IOException {
        if (packedFile.length() >= 6) {
            try(DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(packedFile)))) {
                final int magic = dataInputStream.readInt();
                // pack200 magic number 0xCAFED00D
                if (magic == -889270259) {
                    //noinspection ResultOfMethodCallIgnored
                    readBase128Value(dataInputStream);
                    return readBase128Value(dataInputStream);
                }
            }
        }

        return 0;
    }

    /**
     * Reads at most five bytes. Each byte is added shifted by six bits times its position, and
     * reading goes on while both top bits are set. Bytes 0xC1 then 0x02 give 193 + (2 << 6) = 321.
     */
    private static long readBase128Value(DataInput dataInput) throws IOException {
        long result = 0;
        boolean next = true;
        int index = -1;
        for (int i = 0; next && i < 5; i++) {
            long value = dataInput.readUnsignedByte();
            index++;
            result += value << (index * 6);
            next = (value & 0xC0) == 0xC0;
        }
        return result;
    }
}
