package com.welneria.internal.gui;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

/**
 * Window queries.
 */
public class WindowUtil {

    private WindowUtil() {
    }

    /**
     * The focused top-level window of this application, or null.
     */
    public static Window getActiveWindow() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }
}
