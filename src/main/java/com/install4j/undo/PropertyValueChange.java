/*
 * Makes a change of a property's value undoable by writing the old or the new value through
 * setCellValue, which stops any open editor and writes column 1 of the property's current row.
 */
package com.install4j.undo;

import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.frontend.gui.views.properties.PropertyGrid;
import com.jidesoft.grid.Property;

/**
 * Undoable change of a property value in the property grid.
 */
public class PropertyValueChange extends GridCellChange {
    private final Object oldValue;
    private final Object newValue;

    public PropertyValueChange(Property property, Object oldValue, Object newValue, PropertyGrid grid,
                               String presentationName, ViewActivator initialViewState, BindingContext bindingContext, boolean forceUndoSupressed) {
        super(property, grid, presentationName, initialViewState, bindingContext, forceUndoSupressed);
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    @Override
    protected void undoChange() {
        setCellValue(oldValue);
    }

    @Override
    protected void redoChange() {
        setCellValue(newValue);
    }
}
