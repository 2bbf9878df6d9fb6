/*
 * Value type for a Java major version, parsed leniently from version strings and compared by the
 * major version alone.
 */
package com.welneria.codeeditor.jdk;

import org.jetbrains.annotations.NotNull;

/**
 * The Java language level that scripts are compiled for, given by a Java major version.
 */
public final class LanguageLevel {
    private final int majorVersion;

    private LanguageLevel(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    /**
     * Parses "1.8", "11", "17.0.2" and the like. The major version of "1.x" is x.
     */
    @NotNull
    public static LanguageLevel fromVersion(@NotNull String version) {
        // Splits on dots, underscores, plus and minus signs, so "17.0.2+8" gives ["17", "0", "2",
        // "8"]; a non-numeric first part throws NumberFormatException.
        String[] parts = version.trim().split("[._+-]");
        int major = Integer.parseInt(parts[0]);
        // Only the old "1.x" scheme uses the second part; a bare "1" stays 1.
        if (major == 1 && parts.length > 1) {
            major = Integer.parseInt(parts[1]);
        }
        return new LanguageLevel(major);
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    @Override
    public boolean equals(Object o) {
        // Levels with equal major versions are equal, which matches hashCode.
        return o instanceof LanguageLevel && ((LanguageLevel)o).majorVersion == majorVersion;
    }

    @Override
    public int hashCode() {
        return majorVersion;
    }

    /**
     * The version as javac's --release takes it: "1.8" up to Java 8, the plain number after.
     */
    @Override
    public String toString() {
        return majorVersion < 9 ? "1." + majorVersion : String.valueOf(majorVersion);
    }
}
