/*
 * Base for table edits that act on a list of rows; it keeps the list and passes the editing flag
 * to TableEdit.
 */
package com.install4j.editor.binding.edit;

import com.welneria.internal.gui.selector.table.TableRow;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;

import java.util.List;
import java.util.stream.Collectors;

public abstract class RowListEdit<E extends TableRow> extends TableEdit<E> {
    private List<E> rows;

    public RowListEdit(List<E> rows, TableSelector<E> table, ViewActivator viewActivator, String title, BindingContext context) {
        // Without an explicit flag, the context's editing state is read once, at construction
        // time.
        this(rows, table, viewActivator, title, context, context.isEditing());
    }

    public RowListEdit(List<E> rows, TableSelector<E> table, ViewActivator viewActivator, String title, BindingContext context, boolean editing) {
        super(table, viewActivator, title, context, editing);
        this.rows = rows;
    }

    protected List<E> getRefreshedRows() {
        TableSelector<E> table = getTable2();
        // Returns a new list of the same size and order as the stored one, with each row replaced
        // by what refreshRow returns for it.
        return rows.stream().map(table::refreshRow).collect(Collectors.toList());
    }

    protected List<E> getRows() {
        return rows;
    }

    public void setRows(List<E> rows) {
        // Replacing the list changes which rows every later undo or redo works on.
        this.rows = rows;
    }

    protected void selectRows2() {
        getTable2().selectRows(getRefreshedRows());
    }
}
