/*
 * Undoable insertion of rows under one parent: redo appends the stored rows to the parent and
 * selects them, and undo selects their current instances and removes the selection.
 */
package com.install4j.editor.binding.edit;

import com.welneria.internal.gui.selector.table.TableRow;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;

import java.util.List;

public class RowInsertEdit<E extends TableRow> extends RowListEdit<E> {
    private ExpandableRow parentRow;

    public RowInsertEdit(List<E> allElements, ExpandableRow parentRow, TableSelector<E> table, ViewActivator viewActivator,
                         String title, BindingContext context, boolean editing) {
        // Unlike the shorter RowListEdit constructor, this takes the editing flag from the caller
        // rather than from the context.
        super(allElements, table, viewActivator, title, context, editing);
        this.parentRow = parentRow;
    }

    @Override
    protected void undoChange() {
        TableSelector<E> table = getTable2();
        table.selectRows(getRefreshedRows());
        table.removeSelectedRows();
    }

    @Override
    protected void redoChange() {
        ExpandableRow parentRow = getParentRow();
        TableSelector<E> table = getTable2();
        List<E> elements = getRows();
        for (int i = 0; i < elements.size(); i++) {
            E element = elements.get(i);
            // Rows are appended in list order at the end of the parent; the selection flag is true
            // only for the first row.
            table.getTableModel().addRow(parentRow, element);
            table.setSelectedElement(element, i == 0);
        }
    }

    private ExpandableRow getParentRow() {
        // A root parent is used as is. Any other parent is looked up through refreshRow, which
        // requires it to be an E because the cast is unchecked.
        if (parentRow instanceof RootExpandableRow) {
            return parentRow;
        } else {
            return (ExpandableRow) getTable2().refreshRow((E) parentRow);
        }
    }
}
