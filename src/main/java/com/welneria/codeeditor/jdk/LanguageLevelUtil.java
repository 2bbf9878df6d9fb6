/*
 * Turns a Java major version into its language level string by formatting it through
 * LanguageLevel, so 11 gives "11".
 */
package com.welneria.codeeditor.jdk;

import org.jetbrains.annotations.NotNull;

public final class LanguageLevelUtil {
    private LanguageLevelUtil() {
    }

    /**
     * The language level string of a Java major version, "1.8" for 8 and "17" for 17.
     */
    @NotNull
    public static String forMajorVersion(int majorVersion) {
        return LanguageLevel.fromVersion(String.valueOf(majorVersion)).toString();
    }
}
