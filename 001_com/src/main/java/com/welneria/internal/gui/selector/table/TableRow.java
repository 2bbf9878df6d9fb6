package com.welneria.internal.gui.selector.table;

/**
 * Row of a table selector; the columns are indexed in the order of the selector's column specs.
 */
public abstract class TableRow {
    public abstract Object getValueAt(int column);

    public void setValueAt(Object value, int column) {
    }
}
