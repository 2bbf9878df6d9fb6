/*
 * Switches a property between its two grid modes as an undoable edit. Undo applies the opposite of
 * the stored mode and writes the stored text back; redo applies the stored mode and writes no
 * text. Both stop any open editor and resolve the property through the grid first.
 */
package com.install4j.undo;

import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.frontend.gui.views.properties.PropertyGrid;
import com.jidesoft.grid.Property;

/**
 * Undoable change of a property's mode in the property grid.
 */
public class PropertyRenameChange extends GridCellChange {
    private PropertyGrid.Mode oldState;
    private String oldText;

    public PropertyRenameChange(PropertyGrid.Mode oldState, String oldText, Property property, PropertyGrid grid,
                                String presentationName, ViewActivator initialViewState, BindingContext bindingContext, boolean forceUndoSuppressed) {
        super(property, grid, presentationName, initialViewState, bindingContext, forceUndoSuppressed);
        this.oldState = oldState;
        this.oldText = oldText;
    }

    @Override
    protected void undoChange() {
        // Undo applies the opposite of the stored mode together with the stored text.
        applyState(oldState.getOpposite(), oldText);
    }

    @Override
    protected void redoChange() {
        applyState(oldState, null);
    }

    private void applyState(PropertyGrid.Mode newState, String text) {
        PropertyGrid grid = getGrid();
        grid.getEditorHandler().stopEditing();
        Property property = getProperty();
        grid.setMode(newState, property);
        // With null text, as on redo, only the mode is switched: the text map is not written and
        // updateProperty is not called.
        if (text != null) {
            grid.getTextMap(property).put(property.getName(), text);
            grid.updateProperty(property);
        }
    }
}
