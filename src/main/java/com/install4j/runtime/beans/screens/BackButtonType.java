/*
 * Choices for a screen's back button, stored in XML as lowercased constant names such as "hidden",
 * with all constants listed as XML choices.
 */
package com.install4j.runtime.beans.screens;

import com.welneria.internal.util.XMLEnum;

import java.util.Locale;

/**
 * Whether a screen lets the user go back.
 */
public enum BackButtonType implements XMLEnum {
    SAFE,
    ALWAYS,
    NEVER,
    HIDDEN;

    @Override
    public String getXMLValue() {
        return name().toLowerCase(Locale.ENGLISH);
    }

    @Override
    public Enum[] getXMLEnums() {
        return values();
    }
}
