/*
 * Lists the three ways a media set can package distribution files. Each value has a display name
 * returned by toString, a value for XML, a numeric id for the integer form and an optional HTML
 * description.
 */
package com.install4j.config.media;

import com.welneria.internal.annotations.Nullable;
import com.welneria.internal.util.DescriptionProvider;
import com.welneria.internal.util.LegacyXmlIntIdEnum;
import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;

public enum ContentFilesType implements LegacyXmlIntIdEnum, XMLEnum, DescriptionProvider {
    /**
     * Constructor arguments come in the order display name, XML value, integer id, description;
     * INTERNAL passes no description, so getDescription returns null for it.
     */
    INTERNAL("Included in media file", "internal", 1, null),
    @XsdDoc("Generated data files must be distributed alongside the installer executable.")
    EXTERNAL("Stored in external data files", "external", 2, "The generated data files have to be distributed together with the installer."),
    @XsdDoc("Components flagged as downloadable are excluded from the installer and downloaded at install time.")
    DOWNLOADABLE("Downloaded", "downloadable", 3, "Note that only installation components that have been <b>marked as downloadable</b> will be externalized during the compilation.");

    private final String xmlValue;
    /**
     * The ids 1, 2 and 3 identify the values in the integer form, so they must stay unique and
     * unchanged for stored values to map back.
     */
    private final int intId;
    private final String displayName;
    @Nullable
    private final String description;

    ContentFilesType(String displayName, String xmlValue, int intId, @Nullable String description) {
        this.xmlValue = xmlValue;
        this.intId = intId;
        this.displayName = displayName;
        this.description = description;
    }

    @Override
    public int getIntId() {
        return intId;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public ContentFilesType[] getEnumValues() {
        return values();
    }

    /**
     * Returns the display text, not the constant name, so code that needs a stable key should use
     * getXMLValue or name() instead.
     */
    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getEnumValues();
    }
}
