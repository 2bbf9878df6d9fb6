// Stands in for com.jidesoft.grid.CellEditorFactory of the commercial JIDE Grids library.
package com.jidesoft.grid;

import javax.swing.CellEditor;

/**
 * Creates a new cell editor for each call.
 */
public interface CellEditorFactory {
    CellEditor create();
}
