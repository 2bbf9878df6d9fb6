/*
 * Shared insert and remove steps for undoable row edits: each acts on the refreshed rows through
 * the ElementsTable and then restores the view activator's saved state.
 */
package com.install4j.undo;

import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.frontend.gui.views.elements.ElementRow;
import com.install4j.frontend.gui.views.elements.ElementsTable;

import java.util.List;

public abstract class TableRowsChange extends TableChange {

    public TableRowsChange(List<ElementRow> rows, TableSelector<ElementRow> table, ViewActivator initialViewState, String articleNameSingular, BindingContext bindingContext) {
        super(rows, table, initialViewState, articleNameSingular, bindingContext);
    }

    protected void removeRows() {
        ElementsTable table = getTable();
        // The table changes first and the view state is restored afterwards, so the saved
        // selection and scroll position apply to the rows as they are now.
        table.removeElements(getRefreshedRows());
        getViewActivator().restoreState();
    }

    protected void insertRows() {
        ElementsTable table = getTable();
        table.insertElements(getRefreshedRows());
        getViewActivator().restoreState();
    }
}
