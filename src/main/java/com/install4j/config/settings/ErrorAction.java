/*
 * Three ways to react to a problem, each carrying a display label returned by toString and a
 * separate value used in XML; getXMLEnums hands out all constants through getAllValues.
 */
package com.install4j.config.settings;

import com.welneria.internal.util.XMLEnum;

public enum ErrorAction implements XMLEnum {


    IGNORE("Ignore", "ignore"),
    WARN("Print a warning and continue ", "warn"),
    ERROR("Raise an error and abort", "error");

    private final String displayName;
    private final String xmlValue;

    ErrorAction(String displayName, String xmlValue) {
        this.displayName = displayName;
        this.xmlValue = xmlValue;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public ErrorAction[] getAllValues() {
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
