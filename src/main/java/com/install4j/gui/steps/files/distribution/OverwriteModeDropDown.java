/*
 * A combo box listing every OverwriteMode constant, built on the undoable combo box of the binding
 * package. setValueGetter adds nothing of its own: it passes the getter and setter straight to the
 * inherited bind.
 */
package com.install4j.gui.steps.files.distribution;

import com.install4j.config.distribution.OverwriteMode;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.UndoableComboBox;
import com.install4j.editor.binding.ValueGetter;
import com.install4j.editor.binding.ValueSetter;
import com.welneria.internal.gui.view.ViewSelectorItem;

/**
 * Drop-down of the overwrite policies.
 */
public class OverwriteModeDropDown extends UndoableComboBox<OverwriteMode> {

    public OverwriteModeDropDown(ViewSelectorItem part, BindingContext context) {
        // OverwriteMode.values() returns the constants in declaration order, so the entries appear
        // in the enum's order.
        super(OverwriteMode.values(), part, context);
    }

    /**
     * Shows the getter's value. Without a setter a choice is not written back: the caller reads it.
     */
    public void setValueGetter(ValueGetter<OverwriteMode> getter, ValueSetter<OverwriteMode> setter) {
        bind(getter, setter);
    }
}
