/*
 * Undoable change of the enabled state of several table rows: redo applies the stored flag to all
 * of them, and undo applies its negation.
 */
package com.install4j.editor.binding.edit;

import com.welneria.internal.gui.selector.table.TableRow;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;

import java.util.List;

public class EnabledStateEdit<E extends TableRow> extends RowListEdit<E> {
    private boolean enabled;

    public EnabledStateEdit(List<E> entries, boolean enabled, TableSelector<E> table, ViewActivator viewActivator,
                         String title, BindingContext context) {
        super(entries, table, viewActivator, title, context);
        this.enabled = enabled;
    }

    @Override
    protected void undoChange() {
        // Undo assumes every row had the opposite state before; e.g. undoing an edit that enabled
        // rows sets them all to disabled.
        setEnabledRows(!enabled);
    }

    @Override
    protected void redoChange() {
        setEnabledRows(enabled);
    }

    private void setEnabledRows(boolean enabled) {
        TableSelector<E> table = getTable2();
        List<E> entries = getRefreshedRows();
        // One index per row, in the order of the row list, handed to changeEnabled in a single
        // call.
        int[] selectedRows = new int[entries.size()];
        for(int i = 0; i < selectedRows.length; i++) {
            selectedRows[i] = table.getRowIndex(table.refreshRow(entries.get(i)));
        }
        table.changeEnabled(selectedRows, enabled);
    }

}
