package com.install4j.editor.binding.edit;

import com.welneria.internal.gui.selector.table.SelectorRow;
import com.welneria.internal.gui.selector.table.SelectorTablePanel;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ConfigUndoableEdit;
import com.install4j.editor.binding.ViewActivator;

import org.jetbrains.annotations.Nullable;

/**
 * Base for undoable edits on a selector table. The single-context constructor takes the editing
 * flag from context.isEditing() at construction time.
 */
public abstract class TableEdit<E extends SelectorRow> extends ConfigUndoableEdit {
    private SelectorTablePanel<E> table;

    public TableEdit(SelectorTablePanel<E> table, ViewActivator viewActivator, String title, BindingContext context) {
        this(table, viewActivator, title, context, context.isEditing());
    }

    public TableEdit(SelectorTablePanel<E> table, ViewActivator viewActivator, String title, BindingContext context,boolean editing) {
        super(title, viewActivator, table, context, editing);
        this.table = table;
    }

    protected SelectorTablePanel<E> getTable2() {
        return table;
    }

    @Nullable
    protected SelectorRow getPreviousRow(E refreshedElement) {
        SelectorRow previousRow = (SelectorRow) refreshedElement.getPreviousSibling();
        if(previousRow == null && refreshedElement.getLevel() > 1) {
            previousRow = (SelectorRow) refreshedElement.getParent();
        }
        return previousRow;
    }

}
