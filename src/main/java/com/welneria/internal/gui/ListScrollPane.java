/*
 * Passes the list to ScrollPane's constructor and adds nothing of its own.
 */
package com.welneria.internal.gui;

import javax.swing.JList;

/**
 * Scroll pane for a list.
 */
public class ListScrollPane extends ScrollPane {
    public ListScrollPane(JList<?> list) {
        super(list);
    }
}
