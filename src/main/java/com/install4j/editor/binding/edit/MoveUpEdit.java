/*
 * Records a move of listed table rows for undo and redo, reusing the two MoveEdit loops that
 * refresh each row and shift it one place.
 */
package com.install4j.editor.binding.edit;

import com.welneria.internal.gui.selector.table.TableRow;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;

import java.util.List;

/**
 * Undo runs moveRowsUp and redo runs moveRowsDown, the opposite pairing to MoveDownEdit.
 */
public class MoveUpEdit<E extends TableRow> extends MoveEdit<E> {
    public MoveUpEdit(List<E> entries, TableSelector<E> table, ViewActivator viewActivator, String title, BindingContext context) {
        super(entries, table, viewActivator, title, context);
    }

    @Override
    protected void undoChange() {
        moveRowsUp();
    }

    @Override
    protected void redoChange() {
        // Redo shifts rows down from last to first, so adjacent listed rows in table order do not
        // swap with each other.
        moveRowsDown();
    }

}
