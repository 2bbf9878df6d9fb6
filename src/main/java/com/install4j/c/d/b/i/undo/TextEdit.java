/*
 * Records a rename of one item. The old name is given at creation. The new name is read from the
 * item on undo, just before the old one is restored, so redo reapplies whatever name the item had
 * then.
 */
package com.install4j.c.d.b.i.undo;

import com.install4j.editor.binding.BindingContext;
import com.install4j.gui.steps.common.items.ItemSelector;
import com.install4j.config.BuildConfigBase;

public class TextEdit<E extends BuildConfigBase> extends AbstractItemEdit<E> {
    private String previousValue;
    private String currentValue;

    public TextEdit(ItemSelector<E> selector, E item, String oldValue, int index, String presentationName, BindingContext context, boolean valid) {
        super(selector, item, index, presentationName, context, valid);
        this.previousValue = oldValue;
    }

    @Override
    protected void undoChange() {
        currentValue = getItem().getName(false);
        setValue(previousValue);
    }

    @Override
    protected void redoChange() {
        setValue(currentValue);
    }

    private void setValue(String value) {
        getItem().setName(value);
        final int index = getIndex();
        // Notifies listeners for the single row at the stored index so the list shows the changed
        // name.
        getSelector().getListModel().fireContentsChanged(this, index, index);
    }
}
