/*
 * Maps each uninstall mode to the value stored in the project XML, and maps such a value back to
 * its mode by exact match.
 */
package com.install4j.config.distribution;

import com.welneria.internal.util.XMLEnum;

/**
 * When the uninstaller removes an installed file.
 */
public enum UninstallMode implements XMLEnum {
    IF_CREATED("ifCreated"),
    IF_CREATED_BUT_NOT_FOR_UPDATE("ifCreatedButNotForUpdate"),
    ALWAYS("always");

    private final String xmlValue;

    UninstallMode(String xmlValue) {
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

    /**
     * The mode with that XML value, e.g. "always".
     */
    public static UninstallMode getUninstallMode(String xmlValue) {
        // A linear, case-sensitive search over the three constants. "Always" or null matches
        // nothing, because equals(null) is false, so both reach the exception below.
        for (UninstallMode mode : values()) {
            if (mode.xmlValue.equals(xmlValue)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown uninstall mode " + xmlValue);
    }
}
