package com.install4j.ide.gui.config.beans;

import com.welneria.internal.util.ModificationListener;
import com.install4j.ide.gui.components.DialogOwner;
import com.install4j.variables.ComponentFactory;
import com.jidesoft.grid.Property;

/**
 * The property table that dialog cell editors work in. It is told when a dialog changed a value.
 */
public interface CellEditorHost extends DialogOwner, ComponentFactory, ModificationListener {
    /**
     * The property shown in the row of the table.
     */
    Property getProperty(int row);
}
