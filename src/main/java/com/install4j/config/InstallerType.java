/*
 * Enumerates the regular and add-on installer kinds. Each constant carries the label returned by
 * toString, the value written in XML, a legacy integer id and an optional description, which is
 * null for REGULAR.
 */
package com.install4j.config;

import com.welneria.internal.annotations.Nullable;
import com.welneria.internal.util.HasDescription;
import com.welneria.internal.util.LegacyXmlIntIdEnum;
import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;

public enum InstallerType implements LegacyXmlIntIdEnum, XMLEnum, HasDescription {
    REGULAR("Regular installer", "regular", 1, null),
    @XsdDoc("Add-on installer; only installs over an existing installation, no uninstaller. → doc/concepts/addOns.xml")
    ADD_ON("Add-on installer", "addon", 2, "This generates an installer that can <b>only</b> be installed on top of an installation of a certain installation. An add-on installer does not have a separate uninstaller. This is useful to distribute additional files that do not change the version number of the installation.");

    private final String displayName;
    private final String xmlValue;
    private final int intId;
    @Nullable
    private final String description;

    private InstallerType(String displayName, String xmlValue, int legacyXmlId, @Nullable String description) {
        this.displayName = displayName;
        this.xmlValue = xmlValue;
        this.intId = legacyXmlId;
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getIntId() {
        return intId;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    /**
     * values() builds a new array on every call; getXMLEnums hands out the same constants.
     */
    public InstallerType[] getValues() {
        return values();
    }

    /**
     * Returns the display label, so reports such as printInstallerType show "Add-on installer"
     * rather than the constant name.
     */
    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }
}
