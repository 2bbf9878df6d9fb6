/*
 * Two JDK modes that are stored as lowercase names and shown with their verbose labels.
 */
package com.welneria.codeeditor.jdk;

import com.welneria.internal.util.XMLEnum;

import java.util.Locale;

/**
 * Where the code editor takes the JDK for compiling scripts from: chosen automatically from the
 * project's Java version, or a named JDK from the configured list.
 */
public enum JdkMode implements XMLEnum {
    AUTO("Automatic"),
    JDK("Named JDK");

    private final String verbose;

    JdkMode(String verbose) {
        this.verbose = verbose;
    }

    @Override
    public String getXMLValue() {
        // Gives "auto" or "jdk"; the fixed English locale keeps the stored value independent of
        // the user's default locale.
        return name().toLowerCase(Locale.ENGLISH);
    }

    @Override
    public Enum[] getXMLEnums() {
        return values();
    }

    @Override
    public String toString() {
        // Lists and combo boxes show "Automatic" or "Named JDK" through this method.
        return verbose;
    }
}
