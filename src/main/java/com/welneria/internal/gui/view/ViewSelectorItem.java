/*
 * Defines a title and child items for each entry of the view-selector tree.
 */
package com.welneria.internal.gui.view;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nls;

/**
 * Node in the tree of views that the user selects from; activating an item shows its view.
 */
public interface ViewSelectorItem {
    @Nls
    String getTitle();

    /**
     * Leaves need not override this; the returned empty list is immutable.
     */
    default Collection<? extends ViewSelectorItem> getChildren() {
        return List.of();
    }
}
