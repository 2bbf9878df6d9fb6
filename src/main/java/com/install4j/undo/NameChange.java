/*
 * Makes a change of an element's name and description undoable, applying both values together.
 * Undo applies the old pair and redo the new pair; each writes to the row's bean config and then
 * repaints only that row in the table.
 */
package com.install4j.undo;

import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.config.application.BeanConfig;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.editor.binding.edit.TableEdit;
import com.install4j.frontend.gui.views.elements.ElementRow;

public class NameChange extends TableEdit<ElementRow> {
    private final String oldName;
    private final String newName;
    private final String oldDescription;
    private final String newDescription;
    private final ElementRow element;

    public NameChange(String oldName, String newName, String oldDescription, String newDescription, ElementRow element, TableSelector<ElementRow> table, ViewActivator initialViewState, String article, BindingContext bindingContext) {
        super(table, initialViewState, article, bindingContext);
        this.oldName = oldName;
        this.newName = newName;
        this.oldDescription = oldDescription;
        this.newDescription = newDescription;
        this.element = element;
    }

    @Override
    protected void undoChange() {
        applyNameAndDescription(oldName, oldDescription);
    }

    @Override
    protected void redoChange() {
        applyNameAndDescription(newName, newDescription);
    }

    /**
     * The description is stored as the bean's comment.
     */
    private void applyNameAndDescription(String name, String description) {
        BeanConfig config = element.getConfig();
        config.setName(name);
        config.setComment(description);

        TableSelector<ElementRow> table = getTable2();
        // The row is refreshed and its index taken from the refreshed row, so the update event
        // names the row as it is now shown, and only that one row is fired as updated.
        ElementRow refreshed = table.refreshRow(element);
        int row = table.getRowIndex(refreshed);
        table.getTableModel().fireTableRowsUpdated(row, row);
    }
}
