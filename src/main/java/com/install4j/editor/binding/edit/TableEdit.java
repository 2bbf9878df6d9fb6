/*
 * Keeps the selector table behind an undoable edit and finds the row to select after one is
 * removed. Subclasses reach the table through getTable2 and call getPreviousRow while the row is
 * still in place.
 */
package com.install4j.editor.binding.edit;

import com.welneria.internal.gui.selector.table.TableRow;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ConfigUndoableEdit;
import com.install4j.editor.binding.ViewActivator;

import org.jetbrains.annotations.Nullable;

/**
 * Base for undoable edits on a selector table. The single-context constructor takes the editing
 * flag from context.isEditing() at construction time.
 */
public abstract class TableEdit<E extends TableRow> extends ConfigUndoableEdit {
    private TableSelector<E> table;

    public TableEdit(TableSelector<E> table, ViewActivator viewActivator, String title, BindingContext context) {
        this(table, viewActivator, title, context, context.isEditing());
    }

    public TableEdit(TableSelector<E> table, ViewActivator viewActivator, String title, BindingContext context,boolean editing) {
        super(title, viewActivator, table, context, editing);
        this.table = table;
    }

    protected TableSelector<E> getTable2() {
        return table;
    }

    @Nullable
    protected TableRow getPreviousRow(E refreshedElement) {
        // The sibling just above is preferred. A first child deeper than level 1 falls back to its
        // parent, while a first child at level 1 or less gives null.
        TableRow previousRow = (TableRow) refreshedElement.getPreviousSibling();
        if(previousRow == null && refreshedElement.getLevel() > 1) {
            previousRow = (TableRow) refreshedElement.getParent();
        }
        return previousRow;
    }

}
