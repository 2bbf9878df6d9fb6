/*
 * Multi-select button: items holds the choices in display order, selectedItems the checked ones,
 * and the button text is rebuilt from getDisplayText after every change. The popup is built anew
 * on each click from the current items and selection.
 */
package com.welneria.internal.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

/**
 * Button that shows the selected items as text and opens a list of check boxes to change them.
 */
public abstract class CheckListComboBox<T> extends JButton {
    private final List<T> items = new ArrayList<>();
    private final List<T> selectedItems = new ArrayList<>();

    protected CheckListComboBox() {
        addActionListener(e -> showPopup());
        // getDisplayText runs here with an empty list, before any subclass field initializer or
        // constructor body.
        updateText();
    }

    protected abstract String getDisplayText(List<T> selectedItems);

    protected abstract T convertItem(Object item);

    /**
     * Called after the user checked or unchecked an item.
     */
    protected void selectionChanged() {
    }

    public void setItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        // Drops selections that are no longer among the items.
        selectedItems.retainAll(items);
        updateText();
    }

    /**
     * The selected items in the order of the items.
     */
    public List<T> getSelectedItems() {
        List<T> result = new ArrayList<>(items);
        // Filtering a copy of items keeps item order and leaves out selected values that are not
        // items, e.g. items [a, b, c] and selection [c, x, a] give [a, c].
        result.retainAll(selectedItems);
        return result;
    }

    public void setSelectedItems(List<T> selectedItems) {
        this.selectedItems.clear();
        // Not filtered against items; getSelectedItems does that on read.
        this.selectedItems.addAll(selectedItems);
        updateText();
    }

    private void updateText() {
        setText(getDisplayText(getSelectedItems()));
    }

    private void showPopup() {
        JPopupMenu popup = new JPopupMenu();
        for (T item : items) {
            JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(String.valueOf(item), selectedItems.contains(item));
            menuItem.addActionListener(e -> {
                // convertItem maps the menu's item before it is added to or removed from the
                // selection.
                T changed = convertItem(item);
                if (menuItem.isSelected()) {
                    selectedItems.add(changed);
                } else {
                    selectedItems.remove(changed);
                }
                updateText();
                selectionChanged();
            });
            popup.add(menuItem);
        }
        popup.show(this, 0, getHeight());
    }
}
