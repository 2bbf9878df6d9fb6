package com.welneria.codeeditor.jdk;

/**
 * Where the code editor takes the JDK for compiling scripts from: chosen automatically from the
 * project's Java version, or a named JDK from the configured list.
 */
public enum JdkMode {
    AUTO("Automatic"),
    JDK("Named JDK");

    private final String verbose;

    JdkMode(String verbose) {
        this.verbose = verbose;
    }

    @Override
    public String toString() {
        return verbose;
    }
}
