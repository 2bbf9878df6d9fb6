/*
 * Gives each installer look-and-feel choice an XML form, which is its lowercase constant name.
 */
package com.install4j.runtime.installer.config.laf;

import com.welneria.internal.util.XMLEnum;

import java.util.Locale;

/**
 * The look and feel of the installer.
 */
public enum LookAndFeelType implements XMLEnum {
    CROSS_PLATFORM,
    NATIVE,
    CUSTOM;

    @Override
    public String getXMLValue() {
        // CROSS_PLATFORM is written as "cross_platform" under any default locale.
        return name().toLowerCase(Locale.ENGLISH);
    }

    @Override
    public Enum[] getXMLEnums() {
        return values();
    }
}
