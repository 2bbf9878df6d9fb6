/*
 * Answers questions about the installed look and feel and fills gaps in the UIManager defaults.
 * installDefaults copies the label font into each missing font key, so components that read those
 * keys get a font; keys that are already set are left alone.
 */
package com.welneria.internal.gui;

import javax.swing.UIManager;

/**
 * Look-and-feel queries and the UIManager defaults the program's components read.
 */
public class LafSupport {
    private static final String[] FONT_KEYS = {"defaultFont", "medium.font", "small.font"};

    public static boolean isNativeLookAndFeel() {
        // False when no look and feel is installed.
        return UIManager.getLookAndFeel() != null && UIManager.getLookAndFeel().isNativeLookAndFeel();
    }

    /**
     * Fills font keys that the look and feel left unset with the label font.
     */
    public static void installDefaults() {
        for (String key : FONT_KEYS) {
            if (UIManager.get(key) == null) {
                UIManager.put(key, UIManager.get("Label.font"));
            }
        }
    }
}
