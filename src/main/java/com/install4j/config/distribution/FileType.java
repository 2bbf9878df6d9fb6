/*
 * Lists the three file kinds. Each kind has display text, a value for XML, and a buildProcessed
 * flag. REGULAR is the only kind whose flag is false.
 */
package com.install4j.config.distribution;

import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;

public enum FileType implements XMLEnum {
    REGULAR("Regular file", "regular", false),
    @XsdDoc("Marks this file as a launcher executable; install4j patches it during media build.")
    LAUNCHER("Launcher", "launcher", true),
    @XsdDoc("The installer's own application image. Tooling-managed; do not set manually.")
    INSTALLER_APPLICATION("Installer application", "installerApplication", true);

    private final String displayName;
    private final String xmlValue;
    private final boolean buildProcessed;

    FileType(String displayName, String xmlValue, boolean buildProcessed) {
        this.displayName = displayName;
        this.xmlValue = xmlValue;
        this.buildProcessed = buildProcessed;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public FileType[] getAll() {
        return values();
    }

    /**
     * True for LAUNCHER and INSTALLER_APPLICATION, false for REGULAR.
     */
    public boolean isBuildProcessed() {
        return buildProcessed;
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getAll();
    }
}
