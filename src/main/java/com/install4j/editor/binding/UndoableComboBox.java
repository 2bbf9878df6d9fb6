/*
 * A value combo box that hands all binding and undo behaviour to a ComboBoxBinder. The first
 * constructor derives the activator provider from a view selector item.
 */
package com.install4j.editor.binding;

import com.welneria.internal.gui.ValueComboBox;
import com.welneria.internal.gui.view.ViewSelectorItem;

public class UndoableComboBox<E> extends ValueComboBox<E> {
    private ComboBoxBinder<E> binder;

    public UndoableComboBox(E[] items, ViewSelectorItem part, BindingContext undoableConfigHandler) {
        this(items, ViewActivator.providerForViewSelectorItem(part, undoableConfigHandler), undoableConfigHandler);
    }

    public UndoableComboBox(E[] items, ViewActivatorProvider tabProvider, BindingContext undoableConfigHandler) {
        super(items);
        // The binder adds its listener only after the items are filled in, so filling them does
        // not trigger the binding.
        binder = new ComboBoxBinder<>(this, tabProvider, undoableConfigHandler);
    }

    public void bind(ValueGetter<E> getter, ValueSetter<E> setter) {
        binder.bind(getter, setter);
    }

    public void bind(ValueProvider<E> valueProvider, ValueSetter<E> setter) {
        binder.bind(valueProvider, setter);
    }
}
