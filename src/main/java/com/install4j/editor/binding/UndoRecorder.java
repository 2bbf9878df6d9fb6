/*
 * Builds undo records for table row changes and registers them with the context's undo manager.
 * Each method first asks the provider for a view activator, and if it gets null, it records
 * nothing, so the provider decides whether the table takes part in undo. Descriptions come from
 * the table's text methods, which receive the number of affected rows and the rows themselves.
 */
package com.install4j.editor.binding;

import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.welneria.internal.gui.selector.table.TableRow;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.editor.binding.edit.CellValueEdit;
import com.install4j.editor.binding.edit.EnabledStateEdit;
import com.install4j.editor.binding.edit.RemovedRowsEdit;
import com.install4j.editor.binding.edit.MoveDownEdit;
import com.install4j.editor.binding.edit.MoveUpEdit;
import com.install4j.editor.binding.edit.RowInsertEdit;

import java.util.List;
import java.util.stream.Collectors;

public class UndoRecorder<E extends TableRow> {
    private TableSelector<E> table;
    private BindingContext context;
    private ViewActivatorProvider activatorProvider;

    public UndoRecorder(TableSelector<E> table, BindingContext context, ViewActivatorProvider activatorProvider) {
        this.table = table;
        this.context = context;
        this.activatorProvider = activatorProvider;
    }

    public void recordAdd(E value) {
        ViewActivator viewActivator = createActivator();
        if (viewActivator != null) {
            // The context's current isEditing() state is captured into the edit at the moment the
            // row is added. The parent is taken from the row itself.
            context.getUndoManager().registerEdit(new RowInsertEdit<>(List.of(value), value.getParent(), table, viewActivator, table.getUndoAddedText(value), context, context.isEditing()));
        }
    }

    public void recordRemove(List<TableSelector.RemovedRow<E>> rows) {
        ViewActivator viewActivator = createActivator();
        if (viewActivator != null) {
            // The description gets the row count plus the elements unwrapped from their RemovedRow
            // holders, while the edit keeps the full RemovedRow list.
            String desc = table.getUndoRemovedText(rows.size(), rows.stream().map(TableSelector.RemovedRow::getElement).collect(Collectors.toList()));
            context.getUndoManager().registerEdit(new RemovedRowsEdit<>(rows, table, viewActivator, desc, context));
        }
    }

    public void recordMoveUp(List<E> elements) {
        ViewActivator viewActivator = createActivator();
        if (viewActivator != null) {
            // A move-up is registered as a MoveDownEdit from the edit package, carrying the
            // moved-up description.
            context.getUndoManager().registerEdit(new MoveDownEdit<>(elements, table, viewActivator, table.getUndoMovedUpText(elements.size(), elements), context));
        }
    }

    public void recordMoveDown(List<E> elements) {
        ViewActivator viewActivator = createActivator();
        if (viewActivator != null) {
            // This mirrors recordMoveUp: a move-down is registered as a MoveUpEdit from the edit
            // package, carrying the moved-down description.
            context.getUndoManager().registerEdit(new MoveUpEdit<>(elements, table, viewActivator, table.getUndoMovedDownText(elements.size(), elements), context));
        }
    }

    public void recordCellEdit(E element, ColumnSpecProvider column, String oldValue, String newValue) {
        ViewActivator viewActivator = createActivator();
        if (viewActivator != null) {
            // The old and new cell values are kept as strings, and the description depends only on
            // the column.
            context.getUndoManager().registerEdit(new CellValueEdit<>(element, column, oldValue, newValue, table, viewActivator, table.getUndoCellEditText(column), context));
        }
    }

    public void recordEnabledChange(List<E> list, boolean enabled) {
        ViewActivator viewActivator = createActivator();
        if (viewActivator != null) {
            // The flag only chooses between the enabled and disabled description; the same list
            // and flag both go into the edit.
            String desc = enabled ? table.getUndoEnabledText(list.size(), list) : table.getUndoDisabledText(list.size(), list);
            context.getUndoManager().registerEdit(new EnabledStateEdit<>(list, enabled, table, viewActivator, desc, context));
        }
    }

    /**
     * Asks the provider again on every record call rather than keeping one activator.
     */
    private ViewActivator createActivator() {
        return activatorProvider.createViewActivator();
    }
}
