/*
 * Maps each supported Java level to its release number; only Java 8, with release 8, is defined.
 */
package com.welneria.codeeditor.language;

/**
 * The Java release that generated sources are compiled for.
 */
public enum JavaLevel {
    JAVA_1_8(8);

    private final int release;

    JavaLevel(int release) {
        this.release = release;
    }

    /**
     * The value of the compiler's --release option.
     */
    public int getRelease() {
        return release;
    }
}
