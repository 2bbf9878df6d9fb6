package com.install4j.gui.steps.files.distribution;

import com.install4j.config.distribution.OverwriteMode;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.UndoableComboBox;
import com.welneria.internal.gui.view.ViewSelectorItem;

/**
 * Drop-down of the overwrite policies.
 */
public class OverwriteModeDropDown extends UndoableComboBox<OverwriteMode> {

    public OverwriteModeDropDown(ViewSelectorItem part, BindingContext context) {
        super(OverwriteMode.values(), part, context);
    }
}
