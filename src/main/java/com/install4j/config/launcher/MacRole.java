/*
 * Lists the macOS document roles with the exact strings stored in the XML. toString returns that
 * same string, so lists and combo boxes show "Editor" rather than the constant name.
 */
package com.install4j.config.launcher;

import com.welneria.internal.util.XMLEnum;

/**
 * The role of an application for a document type or URL scheme on macOS (CFBundleTypeRole).
 */
public enum MacRole implements XMLEnum {
    EDITOR("Editor"),
    VIEWER("Viewer"),
    SHELL("Shell"),
    NONE("None");

    private final String xmlValue;

    MacRole(String xmlValue) {
        this.xmlValue = xmlValue;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    @Override
    public Enum[] getXMLEnums() {
        return values();
    }

    @Override
    public String toString() {
        return xmlValue;
    }
}
