/*
 * Lists the light themes with their XML form, the lowercase constant name; isCustom singles out
 * the one entry that is not a built-in theme.
 */
package com.install4j.runtime.installer.config.laf;

import com.welneria.internal.util.XMLEnum;

import java.util.Locale;

/**
 * Light themes of the cross-platform look and feel.
 */
public enum FlatLafLightTheme implements XMLEnum {
    LIGHT,
    LIGHT_INTELLIJ,
    LIGHT_MACOS,
    CUSTOM;

    /**
     * A theme given by its class name.
     */
    public boolean isCustom() {
        return this == CUSTOM;
    }

    @Override
    public String getXMLValue() {
        // LIGHT_INTELLIJ is written as "light_intellij" whatever the default locale is.
        return name().toLowerCase(Locale.ENGLISH);
    }

    @Override
    public Enum[] getXMLEnums() {
        return values();
    }
}
