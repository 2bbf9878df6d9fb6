/*
 * Shows a popup menu under the button after each click, once the usual action listeners have run.
 * createMenu supplies the menu and refreshActions runs right after it, so a subclass overrides
 * either to build or update items for each click. While the menu of a checkable button is showing,
 * the button stays selected. A one-shot listener clears the selection when the menu hides.
 */
package com.welneria.internal.gui;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Button that shows its popup menu below itself when clicked. Subclasses may build the menu anew
 * for each click in createMenu.
 */
public class PopupMenuButton extends JButton {
    private final PopupActionMenu menu;

    public PopupMenuButton(Icon icon, PopupActionMenu menu) {
        this(null, icon, menu);
    }

    public PopupMenuButton(String text, Icon icon, PopupActionMenu menu) {
        super(text, icon);
        this.menu = menu;
        // Not focusable, so a click does not take keyboard focus.
        setFocusable(false);
    }

    /**
     * The menu shown on a click; null shows none.
     */
    protected PopupActionMenu createMenu() {
        return menu;
    }

    /**
     * Whether the button stays selected while its menu is showing.
     */
    protected boolean isCheckable() {
        return true;
    }

    /**
     * Called after createMenu and before the menu shows.
     */
    protected void refreshActions() {
    }

    /**
     * Puts a text label before the icon.
     */
    protected void updateAppearance() {
        setHorizontalTextPosition(SwingConstants.LEADING);
    }

    @Override
    protected void fireActionPerformed(ActionEvent event) {
        super.fireActionPerformed(event);
        // refreshActions runs even when no menu is returned.
        PopupActionMenu popup = createMenu();
        refreshActions();
        if (popup == null) {
            return;
        }
        if (isCheckable()) {
            setSelected(true);
            popup.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    setSelected(false);
                    // The listener removes itself, so a menu reused across clicks carries one
                    // listener per showing instead of piling them up.
                    popup.removePopupMenuListener(this);
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                }
            });
        }
        // Offset by the button height, so the menu's top left corner sits at the button's bottom
        // left.
        popup.show(this, 0, getHeight());
    }
}
