/*
 * Undo of this edit selects the refreshed stored row and ungroups it, then takes the resulting
 * selection as the edit's rows, and redo groups those rows again. Redo therefore works on whatever
 * selection the last undo produced.
 */
package com.install4j.undo;

import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.frontend.gui.views.elements.ElementRow;

import java.util.List;

public class RowRestoreChange extends RowChange {
    public RowRestoreChange(List<ElementRow> rows, ElementRow selectedRow, TableSelector<ElementRow> table, ViewActivator initialViewState, String articleNameSingular, BindingContext bindingContext) {
        super(rows, selectedRow, table, initialViewState, articleNameSingular, bindingContext);
    }

    /**
     * Undo refreshes the row and ungroups, and redo groups again. This is the mirror of
     * RowApplyChange.
     */
    @Override
    protected void undoChange() {
        // The first undo starts from the row that was selected when the edit was created.
        refreshAndRestore();
    }

    @Override
    protected void redoChange() {
        selectAndApply();
    }
}
