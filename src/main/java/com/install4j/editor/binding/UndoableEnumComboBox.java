/*
 * Both bind overloads forward to one ComboBoxBinder built on this component, so the binder's rules
 * apply unchanged. Call a bind method before any selection, because with a non-null handler the
 * binder's listener throws when no value provider is set yet.
 */
package com.install4j.editor.binding;

import com.welneria.internal.gui.ValueComboBox;
import com.welneria.internal.gui.view.ViewSelectorItem;

/**
 * Enum drop-down. Undo binding attaches to the inner combo box and follows the same bind rules as
 * ComboBoxBinder.
 */
public class UndoableEnumComboBox<E extends Enum<E>> extends ValueComboBox<E> {
    private ComboBoxBinder<E> binder;

    public UndoableEnumComboBox(E[] values, ViewSelectorItem part, BindingContext undoableConfigHandler) {
        this(values, ViewActivator.providerForViewSelectorItem(part, undoableConfigHandler), undoableConfigHandler);
    }

    public UndoableEnumComboBox(E[] values, ViewActivatorProvider tabProvider, BindingContext undoableConfigHandler) {
        super(values);
        // Created after super(values), so the items are already in place when the binder installs
        // its listener.
        binder = new ComboBoxBinder<>(this, tabProvider, undoableConfigHandler);
    }

    public void bind(ValueGetter<E> getter, ValueSetter<E> setter) {
        // Wraps the getter as a value provider, then selects its current value without recording
        // an edit.
        binder.bind(getter, setter);
    }

    public void bind(ValueProvider<E> valueProvider, ValueSetter<E> setter) {
        binder.bind(valueProvider, setter);
    }
}
