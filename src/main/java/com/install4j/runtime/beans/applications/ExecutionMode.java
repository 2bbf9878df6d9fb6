/*
 * Ways an installer application can run, written to XML as the lowercased constant name, for
 * example "unattended_with_progress".
 */
package com.install4j.runtime.beans.applications;

import com.welneria.internal.util.XMLEnum;

import java.util.Locale;

/**
 * How an installer application runs.
 */
public enum ExecutionMode implements XMLEnum {
    GUI,
    UNATTENDED,
    UNATTENDED_WITH_PROGRESS,
    CONSOLE;

    @Override
    public String getXMLValue() {
        return name().toLowerCase(Locale.ENGLISH);
    }

    @Override
    public Enum[] getXMLEnums() {
        return values();
    }
}
