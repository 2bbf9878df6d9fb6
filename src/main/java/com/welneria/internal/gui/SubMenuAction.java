/*
 * Builds a sub-menu from a subclass's title, icon and populateMenu. It serves as a menu bar entry
 * through getMenu, or as a popup shown from the action's source. init must run first, or getMenu
 * returns null. A dynamic action clears and refills its JMenu each time the menu is selected,
 * while a static one fills it once in init. The popup path always fills a fresh menu for each
 * action.
 */
package com.welneria.internal.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * An action that stands for a sub-menu: in a menu bar it is the menu, on a toolbar button it pops
 * the menu up. A dynamic menu is filled anew each time it is shown.
 */
public abstract class SubMenuAction extends BaseAction {
    private final boolean dynamic;
    private JMenu menu;

    protected SubMenuAction(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public abstract String getTitle();

    protected abstract Icon getIcon();

    protected abstract void populateMenu(JMenu menu);

    /**
     * Creates the menu; subclasses create what populateMenu adds first.
     */
    protected void init() {
        menu = new JMenu(getTitle());
        menu.setIcon(getIcon());
        // Refilling on menuSelected makes the items reflect the state at the moment the menu
        // opens.
        if (dynamic) {
            menu.addMenuListener(new MenuListener() {
                @Override
                public void menuSelected(MenuEvent e) {
                    menu.removeAll();
                    populateMenu(menu);
                }

                @Override
                public void menuDeselected(MenuEvent e) {
                }

                @Override
                public void menuCanceled(MenuEvent e) {
                }
            });
        } else {
            populateMenu(menu);
        }
    }

    public JMenu getMenu() {
        return menu;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JPopupMenu popupMenu = new JPopupMenu();
        JMenu items = new JMenu();
        populateMenu(items);
        // Adding an item to the popup takes it out of the temporary menu; getMenuComponents
        // returns an array, so the loop is unaffected.
        for (Component item : items.getMenuComponents()) {
            popupMenu.add(item);
        }
        // The event source must be a Component, such as the button the action is bound to, and the
        // popup shows under it.
        Component source = (Component) e.getSource();
        popupMenu.show(source, 0, source.getHeight());
    }
}
