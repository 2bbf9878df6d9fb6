/*
 * Gives each launch mode an XML form, which is its lowercase constant name.
 */
package com.install4j.runtime.launcher.integration;

import com.welneria.internal.util.XMLEnum;

import java.util.Locale;

/**
 * When an integrated launcher starts its installer application.
 */
public enum LaunchMode implements XMLEnum {
    FIRST_WINDOW,
    STARTUP,
    MANUAL;

    @Override
    public String getXMLValue() {
        // FIRST_WINDOW is written as "first_window", and Locale.ENGLISH keeps that fixed under any
        // default locale.
        return name().toLowerCase(Locale.ENGLISH);
    }

    @Override
    public Enum[] getXMLEnums() {
        return values();
    }
}
