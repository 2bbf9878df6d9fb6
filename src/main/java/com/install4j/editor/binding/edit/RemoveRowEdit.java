/*
 * Undoable change for a single table row that records the row, its parent and its position among
 * the parent's children when it is built. undoChange takes the row out and selects the row before
 * it; redoChange puts it back at the recorded position.
 */
package com.install4j.editor.binding.edit;

import com.welneria.internal.gui.selector.table.TableRow;
import com.welneria.internal.gui.selector.table.SelectorTableModel;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;
import com.jidesoft.grid.ExpandableRow;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class RemoveRowEdit<E extends TableRow> extends TableEdit<E> {
    private E element;
    private final int rowIndex;
    private final ExpandableRow parentRow;

    public RemoveRowEdit(E element, TableSelector<E> table, ViewActivator viewActivator, String title, BindingContext context) {
        super(table, viewActivator, title, context);
        // The index is read while the row still sits under its parent, so the edit must be built
        // before the row is detached.
        this.rowIndex = element.getParent().getChildIndex(element);
        this.element = element;
        this.parentRow = (ExpandableRow) element.getParent();
    }

    @Override
    protected void undoChange() throws CannotUndoException {
        SelectorTableModel model = getTable2().getTableModel();
        TableRow previousRow = getPreviousRow(element);
        model.removeRow(element);
        getTable2().getTable().setSelectedRow(previousRow);
    }

    @Override
    protected void redoChange() throws CannotRedoException {
        SelectorTableModel model = getTable2().getTableModel();
        // An index equal to the child count means the row was last, so it is appended rather than
        // inserted; e.g. index 3 with 3 children.
        if (rowIndex == parentRow.getChildrenCount()) {
            model.addRow(parentRow, element);
        } else {
            model.addRow(parentRow, rowIndex, element);
        }
        getTable2().getTable().setSelectedRow(element);
    }
}
