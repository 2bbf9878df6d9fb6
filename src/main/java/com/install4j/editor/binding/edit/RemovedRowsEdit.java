/*
 * Undoable removal of several table rows, each recorded with its parent and child index. Redo
 * removes them in list order, and undo re-inserts them in reverse order.
 */
package com.install4j.editor.binding.edit;

import com.welneria.internal.gui.selector.table.TableRow;
import com.welneria.internal.gui.selector.table.SelectorTableModel;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;

import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class RemovedRowsEdit<E extends TableRow> extends TableEdit<E> {
    private List<TableSelector.RemovedRow<E>> removedRows;

    public RemovedRowsEdit(List<TableSelector.RemovedRow<E>> removedRows, TableSelector<E> table, ViewActivator viewActivator, String title, BindingContext context) {
        super(table, viewActivator, title, context);
        this.removedRows = removedRows;
    }

    @Override
    protected void undoChange() throws CannotUndoException {
        TableSelector<E> table = getTable2();
        SelectorTableModel model = table.getTableModel();
        // Reverse order rebuilds the tree step by step. When row i is re-added, later rows are
        // already back and earlier ones are still out, as they were when redo removed it, so its
        // recorded index fits. Only the first row re-added, the last in the list, passes true.
        for (int i = removedRows.size() - 1; i >= 0; i--) {
            TableSelector.RemovedRow<E> removedRow = removedRows.get(i);
            E element = removedRow.getElement();
            model.addRow(removedRow.getParent(), removedRow.getIndex(), element);
            table.setSelectedElement(element, i == removedRows.size() - 1);
        }
    }

    @Override
    protected void redoChange() throws CannotRedoException {
        TableSelector<E> table = getTable2();
        SelectorTableModel model = table.getTableModel();
        for (TableSelector.RemovedRow<E> removedRow : removedRows) {
            // The previous row is taken before the removal, while the element still has a place in
            // the table.
            E previousRow = table.castRow(getPreviousRow(removedRow.getElement()));
            model.removeRow(removedRow.getElement());
            table.setSelectedElement(previousRow);
        }
    }
}
