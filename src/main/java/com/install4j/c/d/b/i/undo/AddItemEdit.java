/*
 * Records an insertion. Undo removes the entry at the insertion point and redo puts the same item
 * back there, so an add at 2 is undone by removing index 2 and redone by inserting at 2. The short
 * constructor takes the valid flag from context.isEditing().
 */
package com.install4j.c.d.b.i.undo;

import com.install4j.editor.binding.BindingContext;
import com.install4j.gui.steps.common.items.ItemSelector;
import com.install4j.config.BuildConfigBase;

public class AddItemEdit<E extends BuildConfigBase> extends AbstractItemEdit<E> {
    public AddItemEdit(ItemSelector<E> selector, E item, int insertionPoint, String presentationName, BindingContext context) {
        this(selector, item, insertionPoint, presentationName, context, context.isEditing());
    }

    public AddItemEdit(ItemSelector<E> selector, E item, int insertionPoint, String presentationName, BindingContext context, boolean valid) {
        super(selector, item, insertionPoint, presentationName, context, valid);
    }

    @Override
    protected void undoChange() {
        removeItemAtIndex();
    }

    @Override
    protected void redoChange() {
        getSelector().getListModel().insertItem(getItem(), getIndex());
    }
}
