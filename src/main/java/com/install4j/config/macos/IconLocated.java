/*
 * Defines a mixin for entries that can pin their icon at a fixed position in the DMG window,
 * keeping a flag and two coordinates as three XML attributes. Implementers supply plain getters
 * and setters. The default methods saveIconLocation and readIconLocation persist those values, and
 * getIconVerbose renders them as text.
 */
package com.install4j.config.macos;

import com.welneria.internal.util.XmlUtil;
import com.welneria.xsdgen.api.XsdDoc;

import org.jdom2.Element;

public interface IconLocated {

    @XsdDoc("When true, the icon for this entry is positioned at (iconX, iconY) inside the DMG window.")
    String USE_ICON_LOCATION_KEY = "useIconLocation";
    @XsdDoc("X coordinate of this entry's icon in the DMG window, in pixels. Effective when useIconLocation=true.")
    String ICON_X_KEY = "iconX";
    @XsdDoc("Y coordinate of this entry's icon in the DMG window, in pixels. Effective when useIconLocation=true.")
    String ICON_Y_KEY = "iconY";
    boolean DEFAULT_USE_ICON_LOCATION = false;
    int DEFAULT_ICON_X = 0;
    int DEFAULT_ICON_Y = 0;

    void setUseIconLocation(boolean useIconLocation);

    boolean isUseIconLocation();

    void setIconX(int iconX);

    int getIconX();

    void setIconY(int iconY);

    int getIconY();

    String getName(boolean resolve);


    /**
     * Each attribute is written together with a default value. The flag's default comes from the
     * overridable getDefaultUseIconLocation rather than from the constant, so an implementer can
     * change it without touching the coordinate defaults.
     */
    default void saveIconLocation(Element parent) {
        XmlUtil.writeAttribute(parent, USE_ICON_LOCATION_KEY, isUseIconLocation(), getDefaultUseIconLocation());
        XmlUtil.writeAttribute(parent, ICON_X_KEY, getIconX(), DEFAULT_ICON_X);
        XmlUtil.writeAttribute(parent, ICON_Y_KEY, getIconY(), DEFAULT_ICON_Y);
    }

    /**
     * The current values serve as fallbacks, so an attribute missing from the element leaves its
     * property as it was. The setters are still called in that case, with the unchanged value.
     */
    default void readIconLocation(Element parent) {
        setUseIconLocation(XmlUtil.readAttribute(parent, USE_ICON_LOCATION_KEY, isUseIconLocation()));
        setIconX(XmlUtil.readAttribute(parent, ICON_X_KEY, getIconX()));
        setIconY(XmlUtil.readAttribute(parent, ICON_Y_KEY, getIconY()));
    }

    default boolean getDefaultUseIconLocation() {
        return DEFAULT_USE_ICON_LOCATION;
    }

    /**
     * With the flag on and x=120, y=40 this yields " at (120,40)". With the flag off it yields an
     * empty string, whatever the coordinates.
     */
    default String getIconVerbose() {
        return isUseIconLocation() ? " at (" + getIconX() + "," + getIconY() + ")" : "";
    }
}
