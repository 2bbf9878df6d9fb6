/*
 * Undo record for removed list rows. It keeps the original indices and the removed elements as
 * pairs at the same positions, reinserts them on undo and removes them again on redo.
 */
package com.install4j.editor.binding.undo;

import com.welneria.internal.gui.selector.list.ListSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class RemoveElementsEdit<E> extends IndexedEdit<E> {
    private List<E> removedElements;

    public RemoveElementsEdit(int[] indices, List<E> removedElements, ListSelector<E> selector, ViewActivator activator,
                              JComponent component, String messageLabel, BindingContext context) {
        super(indices, selector, activator, component, messageLabel, context);
        this.removedElements = removedElements;
    }

    @Override
    protected void undoChange() throws CannotUndoException {
        ListSelector<E> selector = getSelector();
        int[] indices = getIndices();
        // Ascending reinsertion puts each element back at its original index because the earlier
        // slots are already restored. For example, indices 1 and 3 receive the first and second
        // removed element.
        for (int i = 0; i < indices.length; i++) {
            int index = indices[i];
            selector.insertElementAt(removedElements.get(i), index);
            selector.selectIndex(index, i == 0);
        }
    }

    @Override
    protected void redoChange() throws CannotRedoException {
        ListSelector<E> selector = getSelector();
        int[] indices = getIndices();
        // Removing from the highest index down keeps the lower stored indices pointing at the
        // right rows.
        for (int i = indices.length - 1; i >= 0; i--) {
            int index = indices[i];
            selector.removeIndex(index);
            // Selects the removed row's slot, or the new last row if that slot is gone. Removing
            // index 3 of four rows selects 2, and an emptied list gives -1.
            selector.selectIndex(Math.min(index, selector.getElementCount() - 1), true);
        }
    }
}
