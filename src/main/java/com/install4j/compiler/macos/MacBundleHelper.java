/*
 * Supports the JRE bundle of a macOS media file: it records added bundle files, supplies the
 * processor that signs default binaries, strips the bundle prefix through a filter wrapper, and
 * adds the libjli link. The expected order is addFile during setup, then the processor and the
 * wrapped filter while archiving, then finish once the JRE entries are in the archive.
 */
package com.install4j.compiler.macos;

import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveOptions;
import com.install4j.launcher2.BuildException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles the JRE bundle of a macOS media file: JRE paths lose the bundle prefix that the JRE
 * archive carries, JRE binaries are signed as they are added, and once a JRE bundle given with
 * addFile has been written, finish gives it its libjli link.
 */
public class MacBundleHelper {
    private final MacCompilerContext context;
    private final String bundlePrefix;
    /**
     * Only whether this list is empty is used, in finish.
     */
    private final List<File> files = new ArrayList<>();

    public MacBundleHelper(MacCompilerContext context, String bundlePrefix) {
        this.context = context;
        this.bundlePrefix = bundlePrefix;
    }

    public void addFile(File file) {
        files.add(file);
    }

    public ArchiveBuilder.EntryProcessor createEntryProcessor() throws BuildException {
        // Returns the processor that MacosCompiler.signDefaultBinaries builds for this context.
        return MacosCompiler.signDefaultBinaries(context);
    }

    public ArchiveOptions.PostProcessor createPostProcessor() {
        return null;
    }

    public ArchiveOptions.EntryFilter wrapJreFilter(ArchiveOptions.EntryFilter filter) {
        return path -> {
            // A null result from the wrapped filter passes through unchanged.
            String mappedPath = filter.check(path);
            // With prefix "jre.bundle/", "jre.bundle/Contents/Home/bin/java" becomes
            // "Contents/Home/bin/java". With an empty prefix, or a path that lacks it, the path is
            // returned exactly as the filter gave it.
            if (mappedPath != null && !bundlePrefix.isEmpty() && mappedPath.startsWith(bundlePrefix)) {
                return mappedPath.substring(bundlePrefix.length());
            }
            return mappedPath;
        };
    }

    public void finish(ArchiveBuilder archiveBuilder, String jreDir) throws java.io.IOException, InterruptedException {
        // When no file was added, no link is attempted.
        if (!files.isEmpty()) {
            JreBundleHelper.processJreBundle(archiveBuilder, jreDir);
        }
    }
}
