package com.welneria.internal.gui;

import javax.swing.JPopupMenu;

/**
 * Popup menu of actions, shown by a PopupMenuButton.
 */
public class PopupActionMenu extends JPopupMenu {
}
