/*
 * Gives each MSI install scope an XML form, which is its lowercase constant name.
 */
package com.install4j.runtime.installer.config;

import com.welneria.internal.util.XMLEnum;

import java.util.Locale;

/**
 * For whom an MSI package installs.
 */
public enum MsiScope implements XMLEnum {
    PER_MACHINE,
    PER_USER,
    /**
     * The user chooses the scope when installing.
     */
    SELECTABLE;

    @Override
    public String getXMLValue() {
        // Locale.ENGLISH keeps the lowercasing the same under every default locale, so PER_MACHINE
        // always becomes "per_machine".
        return name().toLowerCase(Locale.ENGLISH);
    }

    @Override
    public Enum[] getXMLEnums() {
        return values();
    }
}
