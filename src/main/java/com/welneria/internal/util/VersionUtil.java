/*
 * Both public methods rest on compare, which splits at dots, underscores and minus signs and
 * compares number by number, padding the shorter version with zeros.
 */
package com.welneria.internal.util;

/**
 * Compares dotted version strings number by number, e.g. "1.10" is higher than "1.9" and "2" is
 * equal to "2.0". Parts that are not numbers count as 0.
 */
public final class VersionUtil {
    private VersionUtil() {
    }

    public static boolean isAtLeast(String version, String minimumVersion) {
        return compare(version, minimumVersion) >= 0;
    }

    /**
     * True unless both versions are given and the minimum is higher than the maximum.
     */
    public static boolean isValidRange(String minimumVersion, String maximumVersion) {
        // A blank bound means open, e.g. ("", "2") is valid and ("3", "2.9") is not.
        return minimumVersion.trim().isEmpty() || maximumVersion.trim().isEmpty() || compare(minimumVersion, maximumVersion) <= 0;
    }

    private static int compare(String version1, String version2) {
        String[] parts1 = version1.trim().split("[._-]");
        String[] parts2 = version2.trim().split("[._-]");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int result = Integer.compare(part(parts1, i), part(parts2, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int index) {
        try {
            // Example: "1.0-beta" reads as 1, 0, 0 and so equals "1"; an empty version reads as 0.
            return index < parts.length ? Integer.parseInt(parts[index]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
