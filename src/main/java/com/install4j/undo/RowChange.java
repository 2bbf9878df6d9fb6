/*
 * Base for edits that group rows under a GroupConfig and ungroup them again. The constructor
 * stores the selected row and its config, which must be a GroupConfig or the cast throws
 * ClassCastException. selectAndApply groups the refreshed rows and remembers the new selected row;
 * refreshAndRestore reselects that row, ungroups and takes the resulting selection as the edit's
 * rows.
 */
package com.install4j.undo;

import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.config.application.GroupConfig;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.frontend.gui.views.elements.ElementRow;
import com.install4j.frontend.gui.views.elements.ElementsTable;

import java.util.List;

public abstract class RowChange extends TableChange {
    private ElementRow row;
    private GroupConfig rowValue;

    public RowChange(List<ElementRow> rows, ElementRow selectedRow, TableSelector<ElementRow> table, ViewActivator initialViewState, String articleNameSingular, BindingContext bindingContext) {
        super(rows, table, initialViewState, articleNameSingular, bindingContext);
        row = selectedRow;
        rowValue = (GroupConfig) selectedRow.getConfig();
    }

    protected void selectAndApply() {
        ElementsTable table = getTable();
        table.selectRows(getRefreshedRows());

        table.groupRows(rowValue);
        // The row selected after grouping is kept so refreshAndRestore can find it again.
        row = (ElementRow) table.getSelectedRow();
    }

    /**
     * The row is refreshed before it is selected, so the current table row is chosen before
     * ungroupRows runs.
     */
    protected void refreshAndRestore() {
        ElementsTable table = getTable();
        table.selectRow((ElementRow) table.refreshRow(row));
        table.ungroupRows();
        // the edit continues with the rows that are selected now
        setRows(table.getSelectedRows());
    }
}
