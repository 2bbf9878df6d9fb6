/*
 * Pairs each certificate selection type with the value stored in the XML and a label for display.
 * toString returns the label, e.g. "Serial number", while getXMLValue returns "serial".
 */
package com.install4j.config.settings;

import com.welneria.internal.util.XMLEnum;

/**
 * How a certificate is picked from a key store or token.
 */
public enum SelectionType implements XMLEnum {
    SERIAL("serial", "Serial number"),
    LABEL("label", "Label");

    private final String xmlValue;
    private final String description;

    SelectionType(String xmlValue, String description) {
        this.xmlValue = xmlValue;
        this.description = description;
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
        return description;
    }
}
