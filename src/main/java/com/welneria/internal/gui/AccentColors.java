/*
 * Fixed accent colors, one per top-level step, kept as shared constants written as 0xRRGGBB
 * values; the private constructor keeps the class from being instantiated.
 */
package com.welneria.internal.gui;

import java.awt.Color;

/**
 * The accent color of each top-level step, used for its icon and header.
 */
public class AccentColors {
    public static final Color GENERAL = new Color(0x3D7CC9);
    public static final Color FILES = new Color(0x5A9E3A);
    public static final Color LAUNCHERS = new Color(0xC97A1E);
    public static final Color INSTALLER = new Color(0x8A55C2);
    public static final Color MEDIA = new Color(0x2A9D8F);
    public static final Color CODE_SIGNING = new Color(0xB8434B);
    public static final Color BUILD = new Color(0x5B6770);

    private AccentColors() {
    }
}
