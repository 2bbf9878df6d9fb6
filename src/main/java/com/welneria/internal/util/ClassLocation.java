/*
 * Resolves the jar file or class directory a class was loaded from through its protection domain's
 * code source, then answers questions about it: a regular file counts as a jar, anything else as a
 * directory.
 */
package com.welneria.internal.util;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Where a class was loaded from: a jar file or a class directory.
 */
public class ClassLocation {
    private final File location;

    private ClassLocation(File location) {
        this.location = location;
    }

    public static ClassLocation of(Class<?> clazz) {
        try {
            // Going through toURI turns escapes such as %20 in the URL into plain file path
            // characters.
            return new ClassLocation(new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isJar() {
        return location.isFile();
    }

    /**
     * A class loaded from a jar runs from an installation rather than from a development build.
     */
    public boolean isStandalone() {
        return isJar();
    }

    public File getJarFile() {
        return location;
    }

    /**
     * The directory of the jar file, or the class directory itself.
     */
    public File getDirectory() {
        return isJar() ? location.getParentFile() : location;
    }
}
