/*
 * Undoable change of one table cell's text. The edit keeps the row, its column spec and the values
 * before and after the change, and both undo and redo write one of these values back through
 * setCellValue.
 */
package com.install4j.editor.binding.edit;

import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.welneria.internal.gui.selector.table.TableRow;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class CellValueEdit<E extends TableRow> extends TableEdit<E> {

    private E element;
    private ColumnSpecProvider column;
    private String oldValue;
    private String newValue;

    public CellValueEdit(E element, ColumnSpecProvider column, String oldValue, String newValue, TableSelector<E> table,
            ViewActivator viewActivator, String title, BindingContext context) {
        super(table, viewActivator, title, context);
        this.element = element;
        this.column = column;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    @Override
    protected void undoChange() throws CannotUndoException {
        setCellValue(oldValue);
    }

    @Override
    protected void redoChange() throws CannotRedoException {
        setCellValue(newValue);
    }

    private void setCellValue(String value) {
        TableSelector<E> table = getTable2();
        // The stored row is looked up again through refreshRow, and the value is written to the
        // instance it returns.
        E refreshedElement = table.refreshRow(element);
        refreshedElement.setValueAt(value, table.getColumnIndex(column));
        // The column index is looked up from the spec on each call; the update event and the
        // selection use the refreshed row's current index.
        table.getTableModel().fireTableCellUpdated(table.getRowIndex(refreshedElement), table.getColumnIndex(column));
        table.setSelectedElement(refreshedElement);
    }
}
