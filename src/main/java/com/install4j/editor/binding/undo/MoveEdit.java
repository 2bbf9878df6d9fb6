/*
 * Shared move logic for list selector edits. Each stored index plus a base offset is removed and
 * reinserted one place up or down, and the moved rows are selected.
 */
package com.install4j.editor.binding.undo;

import com.welneria.internal.gui.selector.list.ListSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;

import javax.swing.JComponent;

public abstract class MoveEdit<E> extends IndexedEdit<E> {
    public MoveEdit(int[] indices, ListSelector<E> selector, ViewActivator activator, JComponent component, String messageLabel, BindingContext context) {
        super(indices, selector, activator, component, messageLabel, context);
    }

    protected void moveUp(int base) {
        ListSelector selector = getSelector();
        int[] indices = getIndices();
        // Ascending order keeps adjacent rows in sequence: with indices 3 and 4, row 3 goes to 2
        // and then row 4 goes to 3. In the other order, the row moved first would be pushed back
        // down.
        for (int i = 0; i < indices.length; i++) {
            int index = indices[i] + base;
            Object o = selector.removeIndex(index);
            selector.insertElementAt(o, index - 1);
            // Only the first moved row passes true as the second selectIndex argument; every later
            // row passes false.
            selector.selectIndex(index - 1, i == 0);
        }
    }

    protected void moveDown(int base) {
        ListSelector selector = getSelector();
        int[] indices = getIndices();
        // Descending order for the same reason in the other direction: with 3 and 4, row 4 goes to
        // 5 before row 3 goes to 4.
        for (int i = indices.length - 1; i >= 0; --i) {
            int index = indices[i] + base;
            Object o = selector.removeIndex(index);
            selector.insertElementAt(o, index + 1);
            selector.selectIndex(index + 1, i == indices.length - 1);
        }
    }
}
