/*
 * Holds one bundled JRE archive file together with its Java version text and platform label. It
 * answers questions from those values alone: the file name, whether the version denotes a modular
 * runtime, and a display string made of platform and name.
 */
package com.install4j;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * The JRE bundle (a .tar.gz) that a media file includes, with the Java version it holds.
 */
public class ArchiveInputFilter {
    private final File file;
    private final String javaVersion;
    private final String platform;

    public ArchiveInputFilter(File file, String javaVersion, String platform) {
        this.file = file;
        this.javaVersion = javaVersion;
        this.platform = platform;
    }

    public File getFile() {
        return file;
    }

    /**
     * For example "11.0.2", or "unknown".
     */
    public String getJavaVersion() {
        return javaVersion;
    }

    /**
     * The bundle file name, e.g. "linux-amd64-11.0.2.tar.gz".
     */
    public String getJreName() {
        return file.getName();
    }

    /**
     * Java 9 and later have a modular runtime; "1.8.0_202" and "unknown" do not.
     */
    public boolean isModularRuntime() {
        // "9" matches alone and "11.0.2" matches through the two-digit alternative. "1.8.0_202"
        // fails because "1" is neither 9 nor two digits, and "unknown" starts with no digit.
        return javaVersion.matches("(9|[1-9]\\d+)(\\D.*)?");
    }

    @Override
    public String toString() {
        return platform + " " + file.getName();
    }

    public static boolean isBundled(@Nullable ArchiveInputFilter jreBundle) {
        return jreBundle != null;
    }
}
