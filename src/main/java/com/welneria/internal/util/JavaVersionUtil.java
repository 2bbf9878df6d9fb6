/*
 * Splits the version at dots, underscores, plus and minus signs and reads the first number, taking
 * the second one instead when the first is 1, as in 1.x numbering.
 */
package com.welneria.internal.util;

/**
 * Java version strings.
 */
public final class JavaVersionUtil {
    private JavaVersionUtil() {
    }

    /**
     * The feature release, e.g. 8 for "1.8.0_292" and 17 for "17.0.2".
     *
     * @throws NumberFormatException if the version does not start with a number
     */
    public static int getMajorVersion(String version) {
        String[] parts = version.trim().split("[._+-]");
        int first = Integer.parseInt(parts[0]);
        return first == 1 && parts.length > 1 ? Integer.parseInt(parts[1]) : first;
    }
}
