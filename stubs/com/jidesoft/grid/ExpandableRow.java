package com.jidesoft.grid;

import java.util.List;

/**
 * Stands in for ExpandableRow of the commercial JIDE Grids: a row with child rows.
 */
public interface ExpandableRow {
    /**
     * The child rows themselves, not a copy.
     */
    List<Object> getChildren();

    default int getChildIndex(Object child) {
        return getChildren().indexOf(child);
    }

    default int getChildrenCount() {
        return getChildren().size();
    }

    default void addChild(int index, Object child) {
        getChildren().add(index, child);
    }

    default void removeChild(Object child) {
        getChildren().remove(child);
    }

    int getLevel();
}
