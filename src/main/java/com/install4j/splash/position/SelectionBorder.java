/*
 * Draws two crossing lines that mark a text point: a vertical line INSET pixels from the left and
 * a horizontal line INSET pixels above the bottom. They are drawn in XOR mode so they stay visible
 * on any image. A doubled border that is set active adds a second line beside each one, so
 * toggling active makes the lines blink.
 */
package com.install4j.splash.position;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

public class SelectionBorder extends AbstractBorder {

    public static final int INSET = 5;
    private boolean doubled;
    private boolean active = false;

    public SelectionBorder(boolean doubled) {
        this.doubled = doubled;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.setColor(Color.BLACK);
        g.setXORMode(Color.WHITE);
        g.drawLine(x + INSET, y, x + INSET, y + height - 1);
        g.drawLine(x, y + height - INSET, x + width - 1, y + height - INSET);

        if (doubled && active) {
            g.drawLine(x + INSET - 1, y, x + INSET - 1, y + height - 1);
            g.drawLine(x, y + height - INSET + 1, x + width - 1, y + height - INSET + 1);
        }
    }

    /**
     * Reserves space only on the left and bottom, where the lines are drawn.
     */
    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(0, INSET, INSET, 0);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.left = INSET;
        insets.bottom = INSET;
        insets.right = 0;
        insets.top = 0;
        return insets;
    }

}
