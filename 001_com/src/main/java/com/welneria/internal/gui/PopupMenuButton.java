package com.welneria.internal.gui;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Button that shows its popup menu below itself when clicked.
 */
public class PopupMenuButton extends JButton {
    public PopupMenuButton(Icon icon, PopupActionMenu menu) {
        super(icon);
        setFocusable(false);
        addActionListener(e -> menu.show(this, 0, getHeight()));
    }
}
