/*
 * Pairs a value with an icon and a mutable checked flag for a check box list, and converts between
 * plain value lists and item lists.
 */
package com.welneria.internal.gui.checklist;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * An entry of a check box list: a value with its icon and checked state.
 */
public class CheckListItem<T> {
    private final T item;
    private final Icon icon;
    /**
     * Changed in place by the check box list when a row is clicked.
     */
    private boolean selected;

    public CheckListItem(T item, Icon icon, boolean selected) {
        this.item = item;
        this.icon = icon;
        this.selected = selected;
    }

    /**
     * One entry per value, with the icon at the same index, checked if the value is among the
     * selected ones.
     */
    public static <T> List<CheckListItem<T>> createItems(List<T> items, List<Icon> icons, List<T> selectedItems, CheckBoxList list) {
        List<CheckListItem<T>> result = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // icons must have at least as many entries as items. An item is checked when
            // selectedItems contains an equal value, so with items [a, b] and selected [b] only
            // the second entry starts checked.
            result.add(new CheckListItem<>(items.get(i), icons.get(i), selectedItems.contains(items.get(i))));
        }
        return result;
    }

    /**
     * The values of the checked entries; none if there are no entries yet.
     */
    public static <T> List<T> getSelectedItems(List<CheckListItem<T>> items) {
        List<T> result = new ArrayList<>();
        // A null list yields an empty result rather than failing.
        if (items != null) {
            for (CheckListItem<T> item : items) {
                if (item.isSelected()) {
                    result.add(item.getItem());
                }
            }
        }
        return result;
    }

    public T getItem() {
        return item;
    }

    public Icon getIcon() {
        return icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // This is the text shown in the list; a null value shows as "null".
        return String.valueOf(item);
    }
}
