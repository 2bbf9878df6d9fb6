/*
 * Icon that fills its area with a changeable color and outlines it, by default a 12-pixel square
 * scaled by Utils.scale.
 */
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
    /**
     * Fixed at construction; only the fill color can change later.
     */
    private final Color borderColor;
    private int width;
    private int height;

    public ColorIcon(Color color) {
        this(color, Color.DARK_GRAY);
    }

    public ColorIcon(Color color, Color borderColor) {
        this.color = color;
        this.borderColor = borderColor;
        this.width = Utils.scale(12);
        this.height = width;
    }

    /**
     * Values set here are used as given, without scaling.
     */
    public void setIconWidth(int width) {
        this.width = width;
    }

    public void setIconHeight(int height) {
        this.height = height;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // A null color paints only the outline.
        if (color != null) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
        g.setColor(borderColor);
        // drawRect covers width+1 by height+1 pixels, so subtracting one keeps the outline inside
        // the icon's bounds.
        g.drawRect(x, y, width - 1, height - 1);
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
