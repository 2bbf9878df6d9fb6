/*
 * Tells whether a mouse event is a left-button click with a count of exactly two.
 */
package com.welneria.internal.gui;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class MouseUtil {
    public static boolean isDoubleClick(MouseEvent e) {
        return SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2;
    }
}
