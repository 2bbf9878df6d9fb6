/*
 * Enumerates three elevation choices, each pairing a display label returned by toString, the
 * string stored in XML through getXMLValue, and a numeric index that findByIndex looks up.
 */
package com.install4j.config.application;

import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;

/**
 * Indicates how privilege elevation is applied to screens and actions.
 */
public enum ElevationType implements XMLEnum {
    @XsdDoc("Inherit elevation from the parent context (action group, screen, or the installer application).")
    INHERIT("Inherit from parent", "inherit", 1),
    NONE("Do not elevate", "none", 2),
    ELEVATE("Elevate to maximum available privileges", "elevated", 3);

    /**
     * Linear scan over the constants, so any index other than 1, 2 or 3, for example 0 or 4,
     * returns null.
     */
    public static ElevationType findByIndex(int index) {
        for (ElevationType value : values()) {
            if (value.index == index) {
                return value;
            }
        }
        return null;
    }

    private final String label;
    private final String xmlValue;
    private final int index;

    ElevationType(String label, String xmlValue, int index) {
        this.label = label;
        this.xmlValue = xmlValue;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public ElevationType[] getValues() {
        return values();
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public Enum[] getXMLEnums() {
        // Exposes all constants in declaration order through the XMLEnum interface.
        return getValues();
    }
}
