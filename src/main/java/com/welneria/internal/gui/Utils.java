/*
 * Converts 96-dpi pixel sizes to the screen's resolution and builds scaled empty borders. It also
 * holds a shared selection icon that is loaded when the class initializes.
 */
package com.welneria.internal.gui;

import java.awt.Toolkit;

import javax.swing.Icon;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Scaling and border helpers.
 */
public class Utils {
    public static final Icon SELECTION_ICON = Icons.loadIcon("selection.svg");

    /**
     * Scales a pixel size from 96 dpi to the screen resolution.
     */
    public static int scale(int size) {
        int dpi = 96;
        try {
            // Queried on every call, so a change in resolution applies to later calls.
            dpi = Toolkit.getDefaultToolkit().getScreenResolution();
        } catch (Exception e) {
            // headless
        }
        // Never scales below 1:1, and integer division truncates: size 5 at 144 dpi gives 720 / 96
        // = 7.
        return Math.max(dpi, 96) * size / 96;
    }

    public static Border createBorder(int top, int left, int bottom, int right) {
        // Each side is scaled on its own, e.g. 10 at 144 dpi gives 15.
        return new EmptyBorder(scale(top), scale(left), scale(bottom), scale(right));
    }
}
