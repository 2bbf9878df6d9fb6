/*
 * Undo record for moving rows one place down. The stored indices are the positions before the
 * move.
 */
package com.install4j.editor.binding.undo;

import com.welneria.internal.gui.selector.list.ListSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;

import javax.swing.JComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class MoveDownEdit<E> extends MoveEdit<E> {
    public MoveDownEdit(int[] indices, ListSelector<E> selector, ViewActivator activator, JComponent component, String messageLabel, BindingContext context) {
        super(indices, selector, activator, component, messageLabel, context);
    }

    @Override
    protected void undoChange() throws CannotUndoException {
        // After the move each row sits one place lower, so base 1 turns a stored 3 into 4, and
        // moving it up returns it to 3.
        moveUp(1);
    }

    @Override
    protected void redoChange() throws CannotRedoException {
        moveDown(0);
    }
}
