/*
 * Offers all UninstallMode constants in an undoable combo box. It adds no bind helper of its own,
 * so callers bind it through the inherited API.
 */
package com.install4j.gui.steps.files.distribution;

import com.install4j.config.distribution.UninstallMode;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.UndoableComboBox;
import com.welneria.internal.gui.view.ViewSelectorItem;

/**
 * Drop-down of the uninstall policies.
 */
public class UninstallModeDropDown extends UndoableComboBox<UninstallMode> {

    public UninstallModeDropDown(ViewSelectorItem part, BindingContext context) {
        super(UninstallMode.values(), part, context);
    }
}
