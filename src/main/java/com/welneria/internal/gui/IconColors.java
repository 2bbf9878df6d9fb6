/*
 * Three fixed colours shared as constants for tinting icons; they don't change with the look and
 * feel.
 */
package com.welneria.internal.gui;

import java.awt.Color;

/**
 * Tints of tool bar icons.
 */
public class IconColors {
    public static final Color ENABLED = new Color(0x389fd6);
    public static final Color STOP = new Color(0xdb5860);
    public static final Color WARNING = new Color(0xeda200);
}
