/*
 * Shared steps for undoable moves of several table rows. Each row is located again through
 * refreshRow before it is moved.
 */
package com.install4j.editor.binding.edit;

import com.welneria.internal.gui.selector.table.TableRow;
import com.welneria.internal.gui.selector.table.SelectorTableModel;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;

import java.util.List;

public abstract class MoveEdit<E extends TableRow> extends RowListEdit<E> {

    public MoveEdit(List<E> entries, TableSelector<E> table, ViewActivator viewActivator, String title, BindingContext context) {
        super(entries, table, viewActivator, title, context);
    }

    protected void moveRowsUp() {
        TableSelector<E> table = getTable2();
        SelectorTableModel model = table.getTableModel();
        List<E> entries = getRefreshedRows();
        int pos = entries.size();
        // Rows are moved in list order. For rows listed top to bottom, e.g. at 2 and 3, the upper
        // row moves first and frees the place the next one moves into, so the rows keep their
        // order. The flag is true only for the first row handled.
        for (int i = 0; i < pos; i++) {
            E element = entries.get(i);
            element = table.refreshRow(element);
            model.moveUpRow(element);
            table.setSelectedElement(element, i == 0);
        }
    }

    protected void moveRowsDown() {
        TableSelector<E> table = getTable2();
        SelectorTableModel model = table.getTableModel();
        List<E> entries = getRefreshedRows();
        int length = entries.size();
        // Moving down reverses the order, last row first, for the same reason as moving up; the
        // flag is true only for that last row.
        for (int i = length - 1; i >= 0; i--) {
            E element = entries.get(i);
            element = table.refreshRow(element);
            model.moveDownRow(element);
            table.setSelectedElement(element, i == length - 1);
        }
    }
}
