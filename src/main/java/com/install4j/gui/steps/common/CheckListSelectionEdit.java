/*
 * An undoable edit recorded after a check box in a list was flipped. The base class receives the
 * description, view activator, list and context, and this class only reverses the item's flag.
 */
package com.install4j.gui.steps.common;

import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ConfigUndoableEdit;
import com.install4j.editor.binding.ViewActivator;
import com.welneria.internal.gui.checklist.CheckBoxList;
import com.welneria.internal.gui.checklist.CheckListItem;

/**
 * The user checking or unchecking an entry of a check box list. Undo and redo toggle it back.
 */
public class CheckListSelectionEdit extends ConfigUndoableEdit {
    private final CheckListItem<?> item;
    private final CheckBoxList list;

    public CheckListSelectionEdit(CheckListItem<?> item, String description, ViewActivator viewActivator, CheckBoxList list, BindingContext context) {
        super(description, viewActivator, list, context);
        this.item = item;
        this.list = list;
    }

    @Override
    protected void undoChange() {
        toggle();
    }

    @Override
    protected void redoChange() {
        toggle();
    }

    /**
     * Undo and redo share this body because a check box has two states and flipping it twice
     * restores it. The repaint makes the list show the new state.
     */
    private void toggle() {
        item.setSelected(!item.isSelected());
        list.repaint();
    }
}
