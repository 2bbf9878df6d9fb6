/*
 * Callback kept with undo records that activates a view item through the binding context. The
 * static helpers build one from a view item, defer that construction behind a provider, or give a
 * no-op.
 */
package com.install4j.editor.binding;

import com.welneria.internal.gui.view.ViewSelectorItem;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ViewActivator {
    @Contract("!null,_ -> !null")
    @Nullable
    static ViewActivator forViewSelectorItem(ViewSelectorItem viewSelectorItem, BindingContext context) {
        // A null item gives a null activator, which UndoRecorder treats as a reason to skip
        // recording.
        return viewSelectorItem != null ? () -> context.activateItem(viewSelectorItem) : null;
    }

    static ViewActivatorProvider providerForViewSelectorItem(ViewSelectorItem viewSelectorItem, BindingContext context) {
        return () -> forViewSelectorItem(viewSelectorItem, context);
    }

    /**
     * Unlike a null activator, this no-op activator is non-null, so recording still takes place.
     */
    static ViewActivatorProvider noop() {
        return () -> (() -> {
        });
    }

    void activate();

    default void saveState() {
    }

    default void restoreState() {
    }

    default Object getEditedObject() {
        return null;
    }
}
