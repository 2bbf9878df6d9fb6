/*
 * Commands on the current elements and selection that selector actions call without knowing the
 * concrete component.
 */
package com.welneria.internal.gui.selector;

/**
 * Operations that the selector actions invoke on a list or table of elements.
 */
public interface Selector {
    void addItem();

    void editItem();

    void duplicateItem();

    void removeItem();

    void moveItemUp();

    void moveItemDown();

    void enableSelection(boolean enabled);
}
