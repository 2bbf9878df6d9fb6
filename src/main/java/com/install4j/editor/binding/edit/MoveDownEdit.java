/*
 * Records a move of listed table rows for undo and redo; MoveEdit does the work, refreshing each
 * row and shifting it one place in the table model.
 */
package com.install4j.editor.binding.edit;

import com.welneria.internal.gui.selector.table.TableRow;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;

import java.util.List;

/**
 * Undo runs moveRowsDown and redo runs moveRowsUp, the opposite pairing to MoveUpEdit.
 */
public class MoveDownEdit<E extends TableRow> extends MoveEdit<E> {

    public MoveDownEdit(List<E> entries, TableSelector<E> table, ViewActivator viewActivator, String title,
                        BindingContext context) {
        super(entries, table, viewActivator, title, context);
    }

    @Override
    protected void undoChange() {
        moveRowsDown();
    }

    @Override
    protected void redoChange() {
        // Redo moves rows up in list order, first to last, giving the true selection flag only to
        // the first row.
        moveRowsUp();
    }
}
