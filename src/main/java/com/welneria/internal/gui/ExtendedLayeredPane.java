/*
 * Replaces layout with stretching every child to the full pane size, so layer numbers only set
 * stacking order, never placement.
 */
package com.welneria.internal.gui;

import java.awt.Component;

import javax.swing.JLayeredPane;

/**
 * Layered pane whose layers all fill the pane.
 */
public class ExtendedLayeredPane extends JLayeredPane {
    @Override
    public void doLayout() {
        for (Component component : getComponents()) {
            component.setBounds(0, 0, getWidth(), getHeight());
        }
    }
}
