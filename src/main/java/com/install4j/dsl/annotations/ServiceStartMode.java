/*
 * Two service start modes, each with a display name returned by toString, an XML value, a legacy
 * integer id and a description containing HTML paragraph markup. getXMLEnums and getAllValues both
 * return every constant.
 */
package com.install4j.dsl.annotations;

import com.welneria.internal.util.Describable;
import com.welneria.internal.util.LegacyXmlIntIdEnum;
import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;

public enum ServiceStartMode implements LegacyXmlIntIdEnum, XMLEnum, Describable {
    @XsdDoc("Service starts automatically at Windows boot.")
    AUTO_START("Auto start", "auto", 2, "In auto start mode, the service will be started automatically when the operating system is booted."),
    @XsdDoc("Service starts on demand when something requests it; not started automatically.")
    ON_DEMAND("Start on demand", "demand", 1, "In start on demand mode, the service will not be started automatically.<p>The service has to be activated manually by the user.</p>");

    private final String displayName;
    private final int intId;
    /**
     * The description includes <p> tags, so it is meant for a renderer that accepts that markup.
     */
    @com.welneria.internal.text.DisplayText
    private final String description;
    private final String xmlValue;

    ServiceStartMode(String displayName, String xmlValue, int intId, @com.welneria.internal.text.DisplayText String description) {
        this.displayName = displayName;
        this.xmlValue = xmlValue;
        this.intId = intId;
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

    public ServiceStartMode[] getAllValues() {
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
