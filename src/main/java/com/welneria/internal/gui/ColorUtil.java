/*
 * Round-trips a color through decimal component text, dropping alpha, and builds a chooser button
 * whose text comes from FileChooserUtil.
 */
package com.welneria.internal.gui;

import java.awt.Color;

import javax.swing.JButton;

/**
 * Colors stored as "r,g,b" text, and the button that opens a color chooser.
 */
public class ColorUtil {
    /**
     * Reads "r,g,b"; anything else gives black.
     */
    public static Color toColor(String value) {
        String[] parts = value == null ? new String[0] : value.split(",");
        // " 10, 20 ,30" gives (10, 20, 30) after trimming; "300,0,0" or "a,b,c" throw
        // IllegalArgumentException and fall through to black, as does "1,2".
        if (parts.length == 3) {
            try {
                return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return Color.BLACK;
    }

    /**
     * Alpha is not written, so a translucent color comes back opaque from toColor.
     */
    public static String toColorValue(Color color) {
        return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
    }

    public static JButton createColorButton() {
        JButton button = new JButton(FileChooserUtil.CHOOSE_BUTTON_TEXT);
        button.setToolTipText("Choose color");
        return button;
    }
}
