/*
 * Undo removes the inserted rows and redo inserts them again, both through TableRowsChange, which
 * then restores the saved view state; ListRemoveChange works the other way round.
 */
package com.install4j.undo;

import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.frontend.gui.views.elements.ElementRow;

import java.util.List;

/**
 * Undoable insertion of element rows.
 */
public class InsertRowsChange extends TableRowsChange {
    public InsertRowsChange(List<ElementRow> rows, TableSelector<ElementRow> table, ViewActivator initialViewState, String articleNameSingular, BindingContext bindingContext) {
        super(rows, table, initialViewState,  articleNameSingular, bindingContext);
    }

    @Override
    protected void undoChange() {
        removeRows();
    }

    @Override
    protected void redoChange() {
        insertRows();
    }
}
