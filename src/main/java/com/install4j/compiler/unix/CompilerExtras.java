/*
 * Static answers for the Unix media build: whether the unixMacosLibraries property is set, which
 * defaults to false, and two lists that are always empty.
 */
package com.install4j.compiler.unix;

import com.install4j.compiler.MediaBuilder;

import java.io.File;
import java.util.List;

/**
 * Content that Unix media carry beyond the project's files. With the build variable
 * sys.ext.unixMacosLibraries=true, Unix media also bring the macOS native libraries, so they run
 * on macOS as well. No extra files or entries are defined in this program.
 */
public final class CompilerExtras {
    private CompilerExtras() {
    }

    public static boolean isExtraSupported(MediaBuilder builder) {
        return builder.getBooleanProperty("unixMacosLibraries", false);
    }

    public static List<Entry> getEntries() {
        return List.of();
    }

    public static List<ExtraFile> getExtraFiles() {
        return List.of();
    }

    /**
     * A text file written into the installation's .install4j directory.
     */
    public record Entry(String getName, String getContent) {
    }

    /**
     * Record components are named like getters, so the accessor is getFile(), just as Entry has
     * getName() and getContent().
     */
    public record ExtraFile(File getFile) {
    }
}
