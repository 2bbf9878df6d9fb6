package com.welneria.internal.gui;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Reads the table selection background of the look and feel, with a fixed fallback color when the
 * key is missing.
 */
public class Colors {
    public static Color getSelectionBackground() {
        Color color = UIManager.getColor("Table.selectionBackground");
        return color != null ? color : new Color(0xb8cfe5);
    }
}
