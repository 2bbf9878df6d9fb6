/*
 * Gives each launch schedule an XML form, which is its lowercase constant name.
 */
package com.install4j.runtime.launcher.integration;

import com.welneria.internal.util.XMLEnum;

import java.util.Locale;

/**
 * How often an integrated installer application is started.
 */
public enum LaunchSchedule implements XMLEnum {
    UPDATE_SCHEDULE,
    ALWAYS,
    NEVER;

    @Override
    public String getXMLValue() {
        // UPDATE_SCHEDULE is written as "update_schedule", and Locale.ENGLISH keeps that fixed
        // under any default locale.
        return name().toLowerCase(Locale.ENGLISH);
    }

    @Override
    public Enum[] getXMLEnums() {
        return values();
    }
}
