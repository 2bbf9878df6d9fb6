/*
 * Shrinks an icon button's margin to one pixel on each side and turns off its focus painting.
 */
package com.welneria.internal.gui;

import java.awt.Insets;

import javax.swing.AbstractButton;

/**
 * Look of the small icon buttons that sit beside a field.
 */
public class ButtonStyles {
    public static void apply(AbstractButton button) {
        button.setMargin(new Insets(1, 1, 1, 1));
        button.setFocusPainted(false);
    }
}
