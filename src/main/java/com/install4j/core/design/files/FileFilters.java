/*
 * Holds suffix arrays for file choosers; the class cannot be instantiated.
 */
package com.install4j.core.design.files;

/**
 * File name suffixes that file choosers offer.
 */
public final class FileFilters {
    /**
     * No suffixes: all files are offered.
     */
    public static final String[] ALL_FILES = {};

    private FileFilters() {
    }
}
