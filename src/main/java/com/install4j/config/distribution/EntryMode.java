/*
 * Lists the two ways a directory entry places its contents. Each constant has display text,
 * returned by toString, and a value for XML, returned by getXMLValue. getAll and getXMLEnums both
 * return every constant in declaration order.
 */
package com.install4j.config.distribution;

import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;

public enum EntryMode implements XMLEnum {
    @XsdDoc("Add the directory's contents directly under the currently selected distribution-tree node.")
    DIRECT("Add directly to the currently selected node in the distribution tree", "direct"),
    /**
     * DirectoryEntry2 checks for this constant when deciding whether to read exclusions from files
     * with an older version.
     */
    @XsdDoc("Add the contents under a subdirectory whose name comes from `subdirName`.")
    SUBDIR("Add to subdirectory:", "subdir");

    private final String displayName;
    private final String xmlValue;

    EntryMode(String displayName, String xmlValue) {
        this.displayName = displayName;
        this.xmlValue = xmlValue;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public EntryMode[] getAll() {
        return values();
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
