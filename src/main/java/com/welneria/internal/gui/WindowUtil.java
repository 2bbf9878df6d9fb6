/*
 * Finds a parent window for dialogs: the focus manager's active window, or
 * ApplicationFrame.getActiveFrame when that window is null.
 */
package com.welneria.internal.gui;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

/**
 * Window helpers.
 */
public class WindowUtil {
    /**
     * The active window, or the last activated application frame if no window is active.
     */
    public static Window getActiveWindow() {
        Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        return window != null ? window : ApplicationFrame.getActiveFrame();
    }
}
