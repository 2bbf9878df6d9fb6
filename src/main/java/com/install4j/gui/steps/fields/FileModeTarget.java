/*
 * The three kinds of entry a Unix mode can apply to; each prints as its lowercase word.
 */
package com.install4j.gui.steps.fields;

/**
 * What a Unix mode applies to.
 */
public enum FileModeTarget {
    FILE("file"),
    DIRECTORY("directory"),
    EXECUTABLE("executable");

    private final String name;

    FileModeTarget(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
