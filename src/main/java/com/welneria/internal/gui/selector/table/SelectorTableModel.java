/*
 * Declares the row edits that reach a table selector's rows through their parent row. The
 * two-argument addRow appends, using the parent's child count as the insertion index.
 */
package com.welneria.internal.gui.selector.table;

import com.jidesoft.grid.ExpandableRow;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of a table selector, with the row changes that undo and redo apply.
 */
public abstract class SelectorTableModel extends AbstractTableModel {
    public abstract void addRow(ExpandableRow parent, int index, TableRow row);

    public void addRow(ExpandableRow parent, TableRow row) {
        addRow(parent, parent.getChildrenCount(), row);
    }

    public abstract void removeRow(TableRow row);

    public abstract void moveUpRow(TableRow row);

    public abstract void moveDownRow(TableRow row);
}
