/*
 * Lists the three macOS handler ranks a file association can declare, each with a display label
 * returned by toString and a lower-case value used for XML persistence.
 */
package com.install4j.config.launcher;

import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;

public enum HandlerRank implements XMLEnum {
    @XsdDoc("macOS `LSHandlerRank=Owner`; the application owns the file type.")
    OWNER("Owner", "owner"),

    @XsdDoc("macOS `LSHandlerRank=Default`; default handler for the file type.")
    DEFAULT("Default", "default"),

    @XsdDoc("macOS `LSHandlerRank=Alternate`; alternate handler.")
    ALTERNATE("Alternate", "alternate");

    private final String label;
    private final String xmlValue;

    HandlerRank(String label, String xmlValue) {
        this.label = label;
        this.xmlValue = xmlValue;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    /**
     * An instance method returning every constant; getXMLEnums exposes this array to the XML
     * layer.
     */
    public HandlerRank[] getAll() {
        return values();
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getAll();
    }
}
