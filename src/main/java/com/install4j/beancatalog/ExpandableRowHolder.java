/*
 * Mutable holder for one grid row, so code keeping the holder sees a row swapped in later through
 * setRow.
 */
package com.install4j.beancatalog;

import com.jidesoft.grid.ExpandableRow;

public class ExpandableRowHolder {

    private ExpandableRow row;

    public ExpandableRowHolder(ExpandableRow row) {
        this.row = row;
    }

    public ExpandableRow getRow() {
        return row;
    }

    public void setRow(ExpandableRow row) {
        this.row = row;
    }

}
