/*
 * Decides whether one version string is at least another by comparing numeric parts, split at
 * dots, underscores and dashes.
 */
package com.install4j.runtime.util;

/**
 * Comparison of dotted version numbers.
 */
public class VersionCheck {

    /**
     * Whether version is at least requiredVersion. Parts are compared as numbers from the left,
     * missing parts count as 0 and non-digits end a part, e.g. "1.8.0_202" is at least "1.8".
     */
    public static boolean checkCompatible(String requiredVersion, String version) {
        String[] required = requiredVersion.trim().split("[._-]");
        String[] actual = version.trim().split("[._-]");
        // Example: required "1.8" against "1.8.0_202". The parts 1 and 8 are equal, then 0 equals
        // a missing 0, then 202 beats a missing 0, so the result is true.
        for (int i = 0; i < Math.max(required.length, actual.length); i++) {
            int diff = Integer.compare(part(actual, i), part(required, i));
            if (diff != 0) {
                return diff > 0;
            }
        }
        return true;
    }

    private static int part(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        // Only the leading digits count: "0rc1" gives 0, and "beta" leaves an empty string, which
        // also gives 0.
        String digits = parts[index].replaceFirst("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
