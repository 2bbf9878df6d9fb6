/*
 * Connects build code to JDK resolution. The static locateJdk hands a provider and release to
 * JdkDownloader, together with a JdkSource that receives messages and cancellation checks.
 * getModuleNameMapping reads the module descriptors in a JDK's jmods directory and computes each
 * module's transitive requirements. An instance serves as that JdkSource for a running build,
 * sending messages to its Logger and cancellation checks to its AbstractTask.
 */
package com.install4j.jdk;

import com.install4j.jdk.download.JdkDownloader;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.AbstractTask;
import com.install4j.launcher2.BuildException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.module.ModuleDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@link JdkSource} of a build: messages go to the build log and the build's cancel button
 * aborts downloads.
 */
public class JdkResolver implements JdkSource {
    /**
     * A JDK home, as located for a release.
     */
    public static class LocatedJdk {
        private final File home;

        LocatedJdk(@NotNull File home) {
            this.home = home;
        }

        /**
         * The module file of java.base in the jmods directory, or null if the JDK has no jmods.
         */
        @Nullable
        public File getFile() {
            // JMOD files sit in the jmods directory under the JDK home; a missing java.base.jmod
            // is treated as no jmods at all.
            File file = new File(home, "jmods/java.base.jmod");
            return file.isFile() ? file : null;
        }
    }

    /**
     * Gets the release of the provider, downloading it if it is not in the cache yet, or returns
     * null if cachedOnly is set and it would have to be downloaded.
     */
    @Nullable
    public static LocatedJdk locateJdk(@NotNull JdkProvider2 release, @NotNull JdkSource source, boolean cachedOnly) throws BuildException {
        try {
            File home = JdkDownloader.download(release.getProviderId(), release.getRelease(), 0, source, cachedOnly);
            return home == null ? null : new LocatedJdk(home);
        } catch (BuildException e) {
            // A BuildException passes through unchanged. Anything else becomes a BuildException
            // naming the release and provider, for example "Could not get JDK release "17" of
            // provider p: " followed by the cause's message.
            throw e;
        } catch (Exception e) {
            throw new BuildException("Could not get JDK release \"" + release.getRelease() + "\" of provider " + release.getProviderId() + ": " + e.getMessage(), e);
        }
    }

    /**
     * For each module in the jmods directory that holds the given JMOD file, the modules it requires
     * directly or indirectly, sorted.
     */
    public static Map<String, List<String>> getModuleNameMapping(@NotNull File jmodFile) throws IOException {
        Map<String, ModuleDescriptor> descriptors = new HashMap<>();
        // Scans every .jmod file in the same directory as the given one; if that directory cannot
        // be listed, the mapping is empty.
        File[] files = jmodFile.getParentFile().listFiles((dir, name) -> name.endsWith(".jmod"));
        for (File file : files == null ? new File[0] : files) {
            // A JMOD file is a zip archive behind a 4-byte header, which ZipFile skips.
            try (ZipFile zipFile = new ZipFile(file)) {
                // Files without a module-info class are skipped; an unreadable archive throws
                // IOException out of the whole method.
                ZipEntry entry = zipFile.getEntry("classes/module-info.class");
                if (entry != null) {
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        ModuleDescriptor descriptor = ModuleDescriptor.read(in);
                        // If two files declare the same module name, the one read last wins, and
                        // the order of listFiles is not specified.
                        descriptors.put(descriptor.name(), descriptor);
                    }
                }
            }
        }
        Map<String, List<String>> mapping = new HashMap<>();
        for (String name : descriptors.keySet()) {
            // A TreeSet removes duplicates and sorts the names, so each list is in alphabetical
            // order.
            Set<String> required = new TreeSet<>();
            collectRequired(name, descriptors, required);
            mapping.put(name, new ArrayList<>(required));
        }
        return mapping;
    }

    /**
     * Depth-first closure: add returns false for a name already collected, which stops recursion
     * on shared dependencies and cycles. Required modules with no descriptor are listed but not
     * expanded. If A requires B and B requires C, A maps to [B, C]; in a cycle from A to B and
     * back to A, A appears in its own list.
     */
    private static void collectRequired(String name, Map<String, ModuleDescriptor> descriptors, Set<String> required) {
        ModuleDescriptor descriptor = descriptors.get(name);
        if (descriptor != null) {
            for (ModuleDescriptor.Requires requires : descriptor.requires()) {
                if (required.add(requires.name())) {
                    collectRequired(requires.name(), descriptors, required);
                }
            }
        }
    }

    private final Logger logger;
    private final AbstractTask task;

    public JdkResolver(@NotNull Logger logger, @NotNull AbstractTask task) {
        this.logger = logger;
        this.task = task;
    }

    @Override
    public void info(@NotNull String message) {
        logger.info(message);
    }

    @Override
    public void checkCancelled() throws InterruptedException {
        task.checkCancelled();
    }
}
