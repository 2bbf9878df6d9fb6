/*
 * Lists the three startup modes of a service entry, pairing each XML value with the label returned
 * by toString. ServiceEntry uses AUTO as its default.
 */
package com.install4j.config.launcher2;

import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;

/**
 * Startup behaviour for a registered MSIX service.
 */
public enum StartupType implements XMLEnum {
    @XsdDoc("Service starts automatically when Windows boots.")
    AUTO("auto", "Automatic"),
    @XsdDoc("Service is registered but only starts when explicitly requested (sc start, the Services UI, or another service that depends on it).")
    MANUAL("manual", "Manual"),
    @XsdDoc("Service is registered but cannot be started.")
    DISABLED("disabled", "Disabled");

    /**
     * Returned by both getKey and getXMLValue, so it is the text stored in project files.
     */
    private final String xmlValue;
    private final String displayName;

    StartupType(String xmlValue, String displayName) {
        this.xmlValue = xmlValue;
        this.displayName = displayName;
    }

    public String getKey() {
        return xmlValue;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    /**
     * Returns a new array on each call, which getXMLEnums hands on unchanged.
     */
    public StartupType[] getValues() {
        return values();
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }
}
