/*
 * Keeps one process-wide flag in a static field; it is true until setEnabled changes it for every
 * caller.
 */
package com.welneria.internal.gui;

/**
 * Switch for the optional GUI features of the program, off in demo mode.
 */
public class GuiFeatures {
    private static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        GuiFeatures.enabled = enabled;
    }
}
