/*
 * Expands only a bare "~" or one followed by a separator into the user.home property; "~name" and
 * a tilde elsewhere are taken literally.
 */
package com.welneria.internal.util;

import java.io.File;

/**
 * Path helpers.
 */
public final class PathUtil {
    private PathUtil() {
    }

    /**
     * The file for a path the user entered; a leading "~" stands for the user's home directory.
     */
    public static File toFile(String path) {
        if (path.equals("~") || path.startsWith("~/") || path.startsWith("~" + File.separator)) {
            return new File(System.getProperty("user.home") + path.substring(1));
        }
        return new File(path);
    }
}
