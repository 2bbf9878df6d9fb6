/*
 * Reads a properties file as UTF-8 into a Properties table and serves it as a ResourceBundle whose
 * missing keys fall through to the parent. Lookups strip one leading dot from the key, and the key
 * listing merges this file's keys with the parent's.
 */
package com.install4j.runtime.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * A resource bundle read from a UTF-8 properties file (e.g. messages_en.utf8). Keys it lacks are
 * looked up in the parent bundle.
 */
public class FileResourceBundle extends ResourceBundle {
    private final Properties properties = new Properties();

    public FileResourceBundle(File file, @Nullable ResourceBundle parent) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // Properties.load with a Reader takes the text as already decoded, so the UTF-8 reader
            // decides the charset.
            properties.load(reader);
        }
        setParent(parent);
    }

    /**
     * The file names its keys without the leading dot that some lookups put before them.
     */
    @Override
    protected Object handleGetObject(@NotNull String key) {
        // Only one dot is stripped: ".title" looks up "title", and "..title" looks up ".title". A
        // null result makes ResourceBundle ask the parent.
        return properties.getProperty(key.startsWith(".") ? key.substring(1) : key);
    }

    @Override
    @NotNull
    public Enumeration<String> getKeys() {
        // A set, so a key that is present both here and in the parent is listed once.
        Set<String> keys = new HashSet<>(properties.stringPropertyNames());
        if (parent != null) {
            keys.addAll(Collections.list(parent.getKeys()));
        }
        return Collections.enumeration(keys);
    }
}
