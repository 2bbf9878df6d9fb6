/*
 * Enumerates how the Finder window of a mounted DMG is styled: default styling, none, or custom
 * settings. Each constant holds an XML value, a display label and an HTML description. These are
 * exposed through the same XMLEnum and DescribedEnum accessors that are used for persistence and
 * for selection lists.
 */
package com.install4j.config.macos;

import com.welneria.internal.annotations.HtmlText;
import com.welneria.internal.util.DescribedEnum;
import com.welneria.internal.util.XMLEnum;

public enum DmgStylingMode implements XMLEnum, DescribedEnum {
    /**
     * Only the NONE description invites a user-supplied .DS_Store file; the descriptions of the
     * other two constants warn against adding one.
     */
    DEFAULT("default", "Default styling",
            "install4j will add default styling to the Finder window. No extra configuration is necessary." +
                    "<p>Do not add a <tt>.DS_Store</tt> file in the additional DMG files sub-step of this screen if you select this option.</p>"),
    NONE("none", "No styling",
            "The Finder window of the mounted DMG will not be styled." +
                    "<p>Choose this option if you add styling yourself with a <tt>.DS_Store</tt> file in the additional DMG files sub-step of this screen.</p>"),
    CUSTOM("custom", "Custom styling",
            "With this option you can configure your own background image, window bounds, as well as icon sizes and positions." +
                    "<p>Do not add a <tt>.DS_Store</tt> file in the additional DMG files sub-step of this screen if you select this option.</p>");

    private final String xmlValue;
    private final String displayName;
    @HtmlText
    private final String description;

    DmgStylingMode(String xmlValue, String displayName, @HtmlText String description) {
        this.xmlValue = xmlValue;
        this.displayName = displayName;
        this.description = description;
    }


    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public DmgStylingMode[] getValues() {
        return values();
    }

    /**
     * Lists show the display name, e.g. "Custom styling" for CUSTOM, while the project file stores
     * "custom" through getXMLValue.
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
