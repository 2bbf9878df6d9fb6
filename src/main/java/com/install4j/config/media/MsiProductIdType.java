/*
 * Lists the three ways an MSI product ID can be assigned: per build, per version, or a custom
 * value. Each constant carries a display name, an XML token and an optional description. toString
 * returns the display name, getXMLValue returns the token, and getXMLEnums exposes every constant
 * to the XML layer in declaration order.
 */
package com.install4j.config.media;

import com.welneria.internal.annotations.Nullable;
import com.welneria.internal.util.Describable;
import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;

public enum MsiProductIdType implements XMLEnum, Describable {
    @XsdDoc("New MSI product ID per build; the same build can't be installed twice.") BUILD("New ID for each build", "build", "Each build will produce a new MSI product ID. The MSI installer will not allow to install the same build twice."),
    @XsdDoc("New MSI product ID per application version; the same version can't be installed twice.") VERSION("New ID for each version", "version", "The MSI product ID will be unique for each application version. The MSI installer will not allow to install the same version twice."),
    @XsdDoc("MSI product ID set manually via `customProductId`.") CUSTOM("Custom value", "custom", "For maximum flexibility, you can configure the MSI product ID yourself. If an installation with this product ID already exists, the MSI installer will not allow another installation.");

    private final String displayName;
    private final String xmlValue;
    @Nullable
    private final String description;

    private MsiProductIdType(String displayName, String xmlValue, @Nullable String description) {
        this.displayName = displayName;
        this.xmlValue = xmlValue;
        this.description = description;
    }

    @Override
    public String getXMLValue() {
        return this.xmlValue;
    }

    /**
     * values() returns a new array on each call, so a caller can modify the result without
     * affecting the enum.
     */
    public MsiProductIdType[] getValues() {
        return MsiProductIdType.values();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Because toString returns the display text, code that needs the constant's identifier
        // must use name().
        return displayName;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }
}
