/*
 * Gives each dark mode choice an XML form, which is its lowercase constant name.
 */
package com.install4j.runtime.installer.config.laf;

import com.welneria.internal.util.XMLEnum;

import java.util.Locale;

/**
 * When the installer uses its dark theme.
 */
public enum DarkModeStrategy implements XMLEnum {
    AUTO_DETECT,
    ALWAYS_LIGHT,
    ALWAYS_DARK;

    @Override
    public String getXMLValue() {
        // ALWAYS_DARK is written as "always_dark", and Locale.ENGLISH keeps that the same under
        // any default locale.
        return name().toLowerCase(Locale.ENGLISH);
    }

    @Override
    public Enum[] getXMLEnums() {
        return values();
    }
}
