package com.welneria.internal.gui;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Key strokes shared by several actions.
 */
public class DefaultKeys {
    public static final KeyStroke ADD = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0);
}
