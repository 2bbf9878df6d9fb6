/*
 * Write modes for a file, overwrite or append, each with a display name returned by toString, an
 * XML value and a suffix.
 */
package com.install4j.dsl.annotations;

import com.welneria.internal.util.XMLEnum;

public enum FileWriteMode implements XMLEnum {
    /**
     * APPEND's suffix is "+" and OVERWRITE's is empty, read back through getSuffix.
     */
    OVERWRITE("Overwrite", "overwrite", ""), APPEND("Append", "append", "+");

    private final String displayName;
    private final String xmlValue;
    private final String suffix;

    FileWriteMode(String displayName, String xmlValue, String suffix) {
        this.displayName = displayName;
        this.xmlValue = xmlValue;
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public FileWriteMode[] getAllValues() {
        return values();
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getAllValues();
    }
}
