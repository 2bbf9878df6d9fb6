/*
 * Integer spinner that reports each value change to the context's undo manager through
 * bindSelector. It passes the bound provider and setter along with accessors for the spinner's own
 * value. bind loads the initial value while the updating flag mutes the change listener.
 */
package com.install4j.editor.binding;

import com.welneria.internal.gui.view.ViewSelectorItem;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.event.ChangeEvent;

public class BoundSpinner extends JSpinner {
    private ValueProvider<Integer> valueRef;
    private ValueSetter<Integer> setter;
    /**
     * True only while bind writes the loaded value, so that this programmatic write is not
     * reported as a user edit.
     */
    private boolean updating;

    public BoundSpinner(SpinnerModel model, ViewSelectorItem viewItem, BindingContext context) {
        super(model);
        addChangeListener((ChangeEvent e) -> {
            if (updating) {
                return;
            }
            // A change that arrives before bind has run has no provider or setter to pair with, so
            // it throws.
            if (valueRef == null || setter == null) {
                throw new RuntimeException("Checkbox component config was not initialized");
            }
            context.getUndoManager().bindSelector(valueRef, setter, () -> (Integer) getValue(), this::setValue,
                    viewItem, this, UndoableBindings.changedText(this));
        });
    }

    public void bind(ValueProvider<Integer> valueProvider, ValueSetter<Integer> setter) {
        this.valueRef = valueProvider;
        this.setter = setter;
        updating = true;
        try {
            setValue(valueProvider.get(false));
        } finally {
            updating = false;
        }
    }

    public void bind(ValueGetter<Integer> getter, ValueSetter<Integer> setter) {
        bind(ValueProvider.ofPrimitive(getter), setter);
    }
}
