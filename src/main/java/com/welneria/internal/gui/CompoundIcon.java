/*
 * Icon that lays its parts left to right, as wide as their sum and as tall as the tallest.
 */
package com.welneria.internal.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Icons painted side by side, vertically centered.
 */
public class CompoundIcon implements Icon {
    /**
     * Empty until setIcons, so the icon is 0 by 0 and paints nothing.
     */
    private Icon[] icons = new Icon[0];

    public void setIcons(Icon... icons) {
        this.icons = icons;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        int height = getIconHeight();
        for (Icon icon : icons) {
            // Icons 16x16 and 8x10 give a 24x16 icon; the second is painted at x+16, y+3.
            icon.paintIcon(c, g, x, y + (height - icon.getIconHeight()) / 2);
            x += icon.getIconWidth();
        }
    }

    @Override
    public int getIconWidth() {
        int width = 0;
        for (Icon icon : icons) {
            width += icon.getIconWidth();
        }
        return width;
    }

    @Override
    public int getIconHeight() {
        int height = 0;
        for (Icon icon : icons) {
            height = Math.max(height, icon.getIconHeight());
        }
        return height;
    }
}
