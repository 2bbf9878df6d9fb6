/*
 * Narrows RowListEdit's table to an ElementsTable, so subclasses get the typed table through
 * getTable and the inherited getTable2 returns the same object.
 */
package com.install4j.undo;

import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.editor.binding.edit.RowListEdit;
import com.install4j.frontend.gui.views.elements.ElementRow;
import com.install4j.frontend.gui.views.elements.ElementsTable;

import java.util.List;

public abstract class TableChange extends RowListEdit<ElementRow> {
    public TableChange(List<ElementRow> rows, TableSelector<ElementRow> table, ViewActivator initialViewState, String articleNameSingular, BindingContext bindingContext) {
        super(rows, table, initialViewState, articleNameSingular, bindingContext);
    }

    protected ElementsTable getTable() {
        // Calls the superclass getTable2, not the override below, so the two methods do not call
        // each other endlessly; a table that is not an ElementsTable makes the cast throw.
        return (ElementsTable) super.getTable2();
    }

    @Override
    protected TableSelector<ElementRow> getTable2() {
        return getTable();
    }
}
