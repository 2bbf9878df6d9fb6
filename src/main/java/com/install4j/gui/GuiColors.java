/*
 * Reads the look and feel's text pane background once, at class load.
 */
package com.install4j.gui;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Colors of the main window's views.
 */
public class GuiColors {
    public static final Color TEXT_BACKGROUND = UIManager.getColor("TextPane.background");
}
