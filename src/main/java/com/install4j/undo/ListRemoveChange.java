/*
 * Undo inserts the removed rows again and redo removes them, both through TableRowsChange, which
 * then restores the saved view state; InsertRowsChange works the other way round.
 */
package com.install4j.undo;

import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.frontend.gui.views.elements.ElementRow;

import java.util.List;

public class ListRemoveChange extends TableRowsChange {
    public ListRemoveChange(List<ElementRow> rows, TableSelector<ElementRow> table, ViewActivator initialViewState, String articleNameSingular, BindingContext bindingContext) {
        super(rows, table, initialViewState, articleNameSingular, bindingContext);
    }


    @Override
    protected void undoChange() {
        insertRows();
    }

    @Override
    protected void redoChange() {
        removeRows();
    }
}
