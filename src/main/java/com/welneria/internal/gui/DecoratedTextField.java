/*
 * Paints the hint after the normal painting so it lies on top of the field, and only while the
 * text is empty and focus is elsewhere.
 */
package com.welneria.internal.gui;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Text field that shows the hint text in its "hintText" client property while it is empty and
 * not focused.
 */
public class DecoratedTextField extends JTextField {
    public static final String HINT_TEXT_KEY = "hintText";

    public DecoratedTextField() {
    }

    public DecoratedTextField(int columns) {
        super(columns);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Object hint = getClientProperty(HINT_TEXT_KEY);
        if (hint != null && getText().isEmpty() && !isFocusOwner()) {
            Insets insets = getInsets();
            g.setColor(UIManager.getColor("TextField.inactiveForeground"));
            g.setFont(getFont());
            // The baseline is the top inset plus the font ascent, so the hint sits where the first
            // line of text would start.
            g.drawString(hint.toString(), insets.left, insets.top + g.getFontMetrics().getAscent());
        }
    }
}
