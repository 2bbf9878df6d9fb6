/*
 * A JScrollPane that adds nothing beyond wrapping the given view component.
 */
package com.welneria.internal.gui;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * Scroll pane of the framework's lists and tables.
 */
public class ScrollPane extends JScrollPane {
    public ScrollPane(Component view) {
        super(view);
    }
}
