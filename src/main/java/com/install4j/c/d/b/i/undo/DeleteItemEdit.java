/*
 * Records a removal, the mirror of AddItemEdit. Undo reinserts the stored item at its old index,
 * and redo removes the entry at that index again.
 */
package com.install4j.c.d.b.i.undo;

import com.install4j.editor.binding.BindingContext;
import com.install4j.gui.steps.common.items.ItemSelector;
import com.install4j.config.BuildConfigBase;

public class DeleteItemEdit<E extends BuildConfigBase> extends AbstractItemEdit<E> {
    public DeleteItemEdit(ItemSelector<E> selector, E item, int index, String presentationName, BindingContext context) {
        super(selector, item, index, presentationName, context);
    }

    @Override
    protected void undoChange() {
        getSelector().getListModel().insertItem(getItem(), getIndex());
    }

    @Override
    protected void redoChange() {
        removeItemAtIndex();
    }
}
