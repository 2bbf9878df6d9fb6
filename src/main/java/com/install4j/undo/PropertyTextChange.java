/*
 * Makes a change of a property's text in the grid undoable. Undo and redo each write their string
 * into the grid's text map for the property, keyed by the property's name, and then update the
 * property so the grid shows it.
 */
package com.install4j.undo;

import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.frontend.gui.views.properties.PropertyGrid;
import com.jidesoft.grid.Property;

/**
 * Undoable change of a property's text in the property grid.
 */
public class PropertyTextChange extends GridCellChange {
    private final String oldText;
    private final String newText;

    public PropertyTextChange(Property property, String oldText, String newText, PropertyGrid grid,
                              String presentationName, ViewActivator initialViewState, BindingContext bindingContext, boolean forceUndoSuppressed) {
        super(property, grid, presentationName, initialViewState, bindingContext, forceUndoSuppressed);
        this.oldText = oldText;
        this.newText = newText;
    }

    @Override
    protected void undoChange() {
        applyText(oldText);
    }

    @Override
    protected void redoChange() {
        applyText(newText);
    }

    private void applyText(String text) {
        Property property = getProperty();
        PropertyGrid grid = getGrid();
        // The open editor is stopped before the write, so the text written here is the one the
        // grid keeps.
        grid.getEditorHandler().stopEditing();
        grid.getTextMap(property).put(property.getName(), text);
        grid.updateProperty(property);
    }
}
