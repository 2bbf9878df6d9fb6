/*
 * Lowercases os.name in the root locale, so the user's language cannot change the match; anything
 * neither Windows nor Mac, even a missing property, counts as "unix".
 */
package com.welneria.internal.util;

import java.util.Locale;

/**
 * The platform the program runs on.
 */
public final class Platform {
    private Platform() {
    }

    /**
     * "windows", "macos" or "unix".
     */
    public static String getName() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.startsWith("windows") ? "windows" : os.startsWith("mac") ? "macos" : "unix";
    }
}
