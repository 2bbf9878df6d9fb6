/*
 * Base for undoable edits on one item in an ItemSelector's list. It records the selector, the item
 * and an index when the edit is created, and subclasses undo or redo by changing the selector's
 * list model at that recorded index. The shorter constructor takes the valid flag from
 * context.isEditing(). The selector's list and a view activator for the selector item go to the
 * base edit.
 */
package com.install4j.c.d.b.i.undo;

import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ConfigUndoableEdit;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.gui.steps.common.items.ItemSelector;
import com.install4j.config.BuildConfigBase;

public abstract class AbstractItemEdit<E extends BuildConfigBase> extends ConfigUndoableEdit {
    private ItemSelector<E> selector;
    private E item;
    private int index;

    public AbstractItemEdit(ItemSelector<E> selector, E item, int index, String presentationName, BindingContext context) {
        this(selector, item, index, presentationName, context, context.isEditing());
    }

    public AbstractItemEdit(ItemSelector<E> selector, E item, int index, String presentationName, BindingContext context, boolean valid) {
        super(presentationName, ViewActivator.forViewSelectorItem(selector, context), selector.getList(), context, valid);
        this.selector = selector;
        this.item = item;
        this.index = index;
    }

    protected ItemSelector<E> getSelector() {
        return selector;
    }

    protected E getItem() {
        return item;
    }

    protected int getIndex() {
        return index;
    }

    /**
     * Uses the stored index, so the list must have the same layout it had when the edit was
     * recorded.
     */
    protected void removeItemAtIndex() {
        getSelector().getListModel().removeItem(getIndex());
    }
}
