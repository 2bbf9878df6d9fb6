/*
 * Declares the contract for a wizard step in the view selector: concept id, activation, reset, a
 * description, a view title defaulting to the node title, and stopEditing, which defaults to doing
 * nothing.
 */
package com.install4j.steps;

import com.welneria.internal.gui.view.ViewSelectorItem;

public interface WizardStep2 extends ViewSelectorItem {
    String getConceptId();
    void setActive(boolean active);
    void reset();
    String getDescription();
    /**
     * Defaults to the node title from ViewSelectorItem.
     */
    default String getViewTitle() {
        return getTitle();
    }

    default void stopEditing() {
    }
}
