/*
 * Names the three DPI-awareness choices for a launcher. Each choice has a display name returned by
 * toString, an XML value and a description text. fromXmlValue maps a stored XML string back to its
 * constant, and getXMLEnums exposes every constant through getAllValues for the XML enum mapping.
 */
package com.install4j.dsl.annotations;

import com.welneria.internal.text.DisplayText;
import com.welneria.internal.util.DescriptionProvider;
import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;
import com.welneria.xsdgen.api.XsdDocs;

import org.jetbrains.annotations.Nullable;

public enum DpiAwareness implements XMLEnum, DescriptionProvider {

    ALWAYS("Always", "true", "The GUI displayed by the launcher is DPI aware and scales itself correctly."),
    NEVER("Never", "false", "The GUI displayed by the launcher is not DPI aware and needs to be scaled by Windows."),
    /**
     * The annotation attaches a different schema description for each product; the constant's
     * runtime values stay the same.
     */
    @XsdDocs({
            @XsdDoc(value = "DPI-aware only when the project's minimum Java version is 9+ " +
                    "(AWT/Swing handle DPI natively from Java 9 onwards).", product = "exe4j"),
            @XsdDoc(value = "DPI-aware only when the project's minimum Java version is 9+; " +
                    "older JREs run as DPI-unaware.", product = "install4j")
    })
    JAVA9_PLUS("Java 9+", "java9+", "For Java 9 or higher, the basic high-DPI handling in AWT/Swing is acceptable for most applications, so this option activates it if the minimum Java version of the project is at least Java 9.");

    /**
     * Linear scan with case-sensitive equals. "java9+" gives JAVA9_PLUS, while "True", an unknown
     * string or null gives null, because equals(null) is false for every constant.
     */
    public static @Nullable DpiAwareness fromXmlValue(String xmlValue) {
        for (DpiAwareness da : values()) {
            if (da.getXMLValue().equals(xmlValue)) {
                return da;
            }
        }
        return null;
    }

    private final String xmlValue;
    private final String displayName;

    /**
     * Marked as display text, like the constructor parameter it is assigned from.
     */
    @DisplayText
    private final String description;

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    DpiAwareness(String displayName, String xmlValue, @DisplayText String description) {
        this.xmlValue = xmlValue;
        this.displayName = displayName;
        this.description = description;
    }

    /**
     * Builds a fresh array from values() on each call.
     */
    public DpiAwareness[] getAllValues() {
        return values();
    }

    @Override
    public String getDescription() {
        return description;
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
