/*
 * Persists a single large-icons flag, defaulting to true, under a child element whose name the
 * constructor sets, so one class can serve several icon settings in one parent element.
 */
package com.install4j.config.settings;

import com.welneria.internal.util.XmlElementBean;

import org.jdom2.Element;

public class IconSettings extends XmlElementBean {

    private static final String LARGE_ICONS_KEY = "largeIcons";

    private static final boolean DEFAULT_LARGE_ICONS = true;

    private String elementName;

    private boolean largeIcons = DEFAULT_LARGE_ICONS;

    public IconSettings(String elementName) {
        this.elementName = elementName;
    }

    public boolean isLargeIcons() {
        return largeIcons;
    }

    public void setLargeIcons(boolean largeIcons) {
        recordChange(LARGE_ICONS_KEY, this.largeIcons, largeIcons);
        this.largeIcons = largeIcons;
    }

    @Override
    public void readFromElement(Element parentElement) {
        Element el = parentElement.getChild(elementName);
        if (el == null) {
            return;
        }
        // A missing child element returns early; otherwise the current flag is readBoolean's
        // fallback, and the field is assigned directly without recording a change.
        largeIcons = readBoolean(el, LARGE_ICONS_KEY, largeIcons);
    }

    @Override
    public void writeToElement(Element parentElement) {
        Element el = new Element(elementName);
        writeBoolean(el, LARGE_ICONS_KEY, largeIcons, DEFAULT_LARGE_ICONS);
        attachTo(el, parentElement);
    }
}
