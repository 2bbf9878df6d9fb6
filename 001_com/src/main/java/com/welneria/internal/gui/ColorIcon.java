package com.welneria.internal.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Square swatch of a color with a dark outline.
 */
public class ColorIcon implements Icon {
    private Color color;
    private final int size;

    public ColorIcon(Color color) {
        this.color = color;
        this.size = Utils.scale(12);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (color != null) {
            g.setColor(color);
            g.fillRect(x, y, size, size);
        }
        g.setColor(Color.DARK_GRAY);
        g.drawRect(x, y, size - 1, size - 1);
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }
}
