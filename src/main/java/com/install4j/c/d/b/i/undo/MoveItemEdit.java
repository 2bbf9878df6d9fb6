/*
 * Records a move between two list positions. Undo swaps the arguments, so a move from 1 to 3 is
 * undone by moving 3 to 1 and redone by moving 1 to 3. The index passed to the base class plays no
 * part in either direction.
 */
package com.install4j.c.d.b.i.undo;

import com.install4j.editor.binding.BindingContext;
import com.install4j.gui.steps.common.items.ItemSelector;
import com.install4j.config.BuildConfigBase;

public class MoveItemEdit<E extends BuildConfigBase> extends AbstractItemEdit<E> {
    private final int fromIndex;
    private final int toIndex;

    public MoveItemEdit(int fromIndex, int toIndex, ItemSelector<E> selector, E item, int index, String presentationName, BindingContext context) {
        super(selector, item, index, presentationName, context);
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }

    @Override
    protected void undoChange() {
        moveItem(toIndex, fromIndex);
    }

    @Override
    protected void redoChange() {
        moveItem(fromIndex, toIndex);
    }

    private void moveItem(int fromIndex, int toIndex) {
        getSelector().getListModel().moveItem(fromIndex, toIndex, false);
    }
}
