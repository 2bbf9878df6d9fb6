/*
 * Holds toolbar display settings in static state shared by the whole program: an icon mode for
 * each toolbar kind, and a text line count.
 */
package com.welneria.internal.gui;

import java.util.HashMap;
import java.util.Map;

/**
 * How toolbars show their buttons: the icon mode per toolbar kind (null for the main toolbar) and
 * the number of text lines under an icon.
 */
public class ToolbarSettings {
    /**
     * HashMap accepts the null key, which stands for the main toolbar; a kind that was never set
     * gives null.
     */
    private static final Map<String, String> iconModes = new HashMap<>();
    /**
     * One line until setTextLineCount changes it.
     */
    private static int textLineCount = 1;

    public static void setIconMode(String toolbarKind, String iconMode) {
        iconModes.put(toolbarKind, iconMode);
    }

    public static String getIconMode(String toolbarKind) {
        return iconModes.get(toolbarKind);
    }

    public static void setTextLineCount(int count) {
        textLineCount = count;
    }

    public static int getTextLineCount() {
        return textLineCount;
    }
}
