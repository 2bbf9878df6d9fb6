/*
 * Loads a properties file into a PropertyResourceBundle and chains it to a parent bundle, which
 * answers the keys the file lacks. The constructor is private, so create is the only way to get
 * one. create closes the stream once the bundle has read it.
 */
package com.install4j.runtime.util;

import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * A resource bundle read from a standard properties file, with a parent for missing keys.
 */
public class DefaultPropertyResourceBundle extends PropertyResourceBundle {
    private DefaultPropertyResourceBundle(InputStream in) throws IOException {
        super(in);
    }

    public static ResourceBundle create(File file, @Nullable ResourceBundle parent) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            DefaultPropertyResourceBundle bundle = new DefaultPropertyResourceBundle(in);
            // The parent is set after loading. With a null parent, a lookup of a missing key fails
            // with MissingResourceException.
            bundle.setParent(parent);
            return bundle;
        }
    }
}
