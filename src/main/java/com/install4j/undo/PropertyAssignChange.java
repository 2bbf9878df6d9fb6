/*
 * Makes assigning a value to a grid property undoable. Undo writes the old value back through
 * setCellValue, puts the old text into the grid's text map if one was recorded and updates the
 * property; redo stops editing and assigns the property again through the grid.
 */
package com.install4j.undo;

import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.frontend.gui.views.properties.PropertyGrid;
import com.jidesoft.grid.Property;

public class PropertyAssignChange extends GridCellChange {
    private final Object oldObject;
    private final String oldString;

    public PropertyAssignChange(Property property, Object oldObject, String oldString, String presentationName, ViewActivator initialViewState, PropertyGrid grid,
                                BindingContext bindingContext, boolean forceUndoSuppressed) {
        super(property, grid, presentationName, initialViewState, bindingContext, forceUndoSuppressed);
        this.oldObject = oldObject;
        this.oldString = oldString;
    }

    @Override
    protected void undoChange() {
        setCellValue(oldObject);
        PropertyGrid grid = getGrid();
        Property property = getProperty();
        // A null oldString means no text was recorded, so the text map keeps its current entry.
        if (oldString != null) {
            grid.getTextMap(property).put(property.getName(), oldString);
        }
        grid.updateProperty(property);
    }

    @Override
    protected void redoChange() {
        PropertyGrid grid = getGrid();
        // Editing is stopped before the assignment, as in setCellValue.
        grid.getEditorHandler().stopEditing();
        grid.assignProperty(getProperty());
    }
}
