/*
 * Label that shows an int as bold text; setNumber replaces the text shown.
 */
package com.welneria.internal.gui;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Bold number that marks a numbered section.
 */
public class NumberBadge extends JLabel {
    public NumberBadge(int number) {
        setFont(getFont().deriveFont(Font.BOLD));
        setNumber(number);
    }

    public void setNumber(int number) {
        setText(String.valueOf(number));
    }
}
