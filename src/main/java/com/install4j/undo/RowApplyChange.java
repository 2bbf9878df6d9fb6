/*
 * Undo of this edit groups the refreshed rows under the selected row's group config, and redo
 * ungroups them again. Both steps share the row stored in RowChange, so redo acts on the row that
 * the last undo left selected after grouping.
 */
package com.install4j.undo;

import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.frontend.gui.views.elements.ElementRow;

import java.util.List;

public class RowApplyChange extends RowChange {
    public RowApplyChange(List<ElementRow> rows, ElementRow selectedRow, TableSelector<ElementRow> table, ViewActivator initialViewState, String articleNameSingular, BindingContext bindingContext) {
        super(rows, selectedRow, table, initialViewState, articleNameSingular, bindingContext);
    }

    /**
     * Undo groups the rows, and redo refreshes and ungroups. This is the mirror of
     * RowRestoreChange.
     */
    @Override
    protected void undoChange() {
        selectAndApply();
    }

    @Override
    protected void redoChange() {
        refreshAndRestore();
    }
}
