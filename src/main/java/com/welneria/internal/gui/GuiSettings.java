/*
 * Mutable holder of one flag. It is false for a new instance until setAlertsSuppressed is called,
 * and it has no other behaviour.
 */
package com.welneria.internal.gui;

/**
 * GUI settings of an application: whether alerts may be suppressed.
 */
public class GuiSettings {
    private boolean alertsSuppressed;

    public boolean isAlertsSuppressed() {
        return alertsSuppressed;
    }

    public void setAlertsSuppressed(boolean alertsSuppressed) {
        this.alertsSuppressed = alertsSuppressed;
    }
}
