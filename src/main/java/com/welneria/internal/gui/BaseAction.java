/*
 * Swing action whose setLocalizedName turns the first '&' in a name into the mnemonic key and its
 * underline index.
 */
package com.welneria.internal.gui;

import org.jetbrains.annotations.Nls;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * Action whose name may carry a mnemonic marked by '&amp;' before the mnemonic character.
 */
public abstract class BaseAction extends AbstractAction {

    public void setLocalizedName(@Nls String name) {
        // "Save &as" gives mnemonic 'A', displayed index 5 and name "Save as"; a trailing '&' as
        // in "OK&" is kept and sets no mnemonic.
        int index = name.indexOf('&');
        if (index > -1 && index < name.length() - 1) {
            putValue(Action.MNEMONIC_KEY, (int)Character.toUpperCase(name.charAt(index + 1)));
            name = name.substring(0, index) + name.substring(index + 1);
            putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY, index);
        }
        putValue(Action.NAME, name);
    }

    public JMenuItem createMenuItem() {
        return new JMenuItem(this);
    }
}
