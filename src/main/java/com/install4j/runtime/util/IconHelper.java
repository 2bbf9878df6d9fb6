/*
 * Builds variant file names by inserting a suffix just before the extension, or at the end when
 * there is none. getExtensionIndex finds that spot. toDarkFileName backs up over a high-resolution
 * marker, so the two suffixes always appear in the same order.
 */
package com.install4j.runtime.util;

/**
 * File names of the variants of an image: high resolution ("@2x") and dark ("_dark"), for
 * example "logo.png", "logo@2x.png", "logo_dark.png" and "logo_dark@2x.png".
 */
public class IconHelper {
    private static final String HIGH_RES_SUFFIX = "@2x";
    private static final String DARK_SUFFIX = "_dark";

    public static String toHighResFileName(String fileName) {
        int extensionIndex = getExtensionIndex(fileName);
        return fileName.substring(0, extensionIndex) + HIGH_RES_SUFFIX + fileName.substring(extensionIndex);
    }

    /**
     * The dark marker goes before a high-resolution marker.
     */
    public static String toDarkFileName(String fileName) {
        int extensionIndex = getExtensionIndex(fileName);
        String base = fileName.substring(0, extensionIndex);
        if (base.endsWith(HIGH_RES_SUFFIX)) {
            extensionIndex -= HIGH_RES_SUFFIX.length();
        }
        return fileName.substring(0, extensionIndex) + DARK_SUFFIX + fileName.substring(extensionIndex);
    }

    private static int getExtensionIndex(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        int separatorIndex = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        // A dot counts only after the last slash or backslash. So "v1.2/logo" gets index 9, its
        // length, and becomes "v1.2/logo@2x".
        return dotIndex > separatorIndex ? dotIndex : fileName.length();
    }
}
