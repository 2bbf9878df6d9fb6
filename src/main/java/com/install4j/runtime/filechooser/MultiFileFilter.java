/*
 * File filter that matches names by extension suffix, lowercasing both sides with the English
 * locale so that case never matters. It always accepts directories so the user can browse into
 * them.
 */
package com.install4j.runtime.filechooser;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and files with one of several extensions, compared without case.
 */
public class MultiFileFilter extends FileFilter {
    private final String[] extensions;
    private final String description;

    /**
     * The extensions are given without the dot, e.g. "jar".
     */
    public MultiFileFilter(String[] extensions, String description) {
        this.extensions = extensions;
        this.description = description;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ENGLISH);
        for (String extension : extensions) {
            // The dot is prepended before comparing, so "jar" matches "App.JAR" but not "myjar".
            if (name.endsWith("." + extension.toLowerCase(Locale.ENGLISH))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
