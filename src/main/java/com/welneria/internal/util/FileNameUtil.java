/*
 * Replaces dots first and spaces second, each only when its flag is set; with both flags false the
 * name comes back unchanged.
 */
package com.welneria.internal.util;

/**
 * File name helpers.
 */
public final class FileNameUtil {
    private FileNameUtil() {
    }

    /**
     * Replaces dots and/or spaces with underscores, e.g. "My App 1.0" with both gives "My_App_1_0".
     */
    public static String replaceWithUnderscores(String fileName, boolean dots, boolean spaces) {
        String result = dots ? fileName.replace('.', '_') : fileName;
        return spaces ? result.replace(' ', '_') : result;
    }
}
