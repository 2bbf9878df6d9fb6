package com.welneria.internal.gui;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Button that shows its popup menu below itself when clicked.
 */
public class PopupMenuButton extends JButton {
    public PopupMenuButton(Icon icon, PopupActionMenu menu) {
        this(null, icon, menu);
    }

    public PopupMenuButton(String text, Icon icon, PopupActionMenu menu) {
        super(text, icon);
        setFocusable(false);
        addActionListener(e -> menu.show(this, 0, getHeight()));
    }
}
