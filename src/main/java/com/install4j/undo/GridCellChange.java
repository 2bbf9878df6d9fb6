/*
 * Base for undoable edits of one property in a PropertyGrid; the grid is also passed to the
 * superclass as the edit's component. Subclasses write through setCellValue or the grid's own
 * methods and use getProperty for the live property.
 */
package com.install4j.undo;

import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ConfigUndoableEdit;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.frontend.gui.views.properties.PropertyGrid;
import com.jidesoft.grid.Property;

public abstract class GridCellChange extends ConfigUndoableEdit {
    private final Property property;
    private PropertyGrid grid;

    public GridCellChange(Property property, PropertyGrid grid, String presentationName, ViewActivator initialViewActivator, BindingContext bindingContext, boolean forceUndoSuppressed) {
        super(presentationName, initialViewActivator, grid, bindingContext, forceUndoSuppressed);
        this.property =  property;
        this.grid = grid;
    }

    protected PropertyGrid getGrid() {
        return grid;
    }

    protected void setCellValue(Object value) {
        PropertyGrid grid = getGrid();
        // Any cell editor still open is stopped before the write, and the row is looked up at call
        // time, so the value lands in column 1 of the property's current row.
        grid.getEditorHandler().stopEditing();
        int row = grid.getRowIndex(getProperty());
        grid.setValueAt(value, row, 1);
    }

    protected Property getProperty() {
        // Resolves the stored property through the grid on every call instead of returning the
        // stored instance.
        return grid.findProperty(property);
    }
}
