/*
 * Column definitions for the image table: an editable file-path column and a 100-wide size column.
 * Row code uses SIZE's ordinal as its table column index, so the constant order fixes column
 * positions.
 */
package com.install4j.gui.icon;

import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.install4j.c.d.b.filelist.AbstractFileSelector;

public enum IconColumn implements ColumnSpecProvider {
    FILE(new ColumnSpec().title("Cross-Platform Image File").type(String.class).context(AbstractFileSelector.MULTIPLE_FILES_CONTEXT).editable(true)),
    SIZE(new ColumnSpec().title("Size").type(String.class).width(100));

    private final ColumnSpec columnSpec;

    IconColumn(ColumnSpec columnSpec) {
        this.columnSpec = columnSpec;
    }

    @Override
    public ColumnSpec getColumnSpec() {
        return columnSpec;
    }
}
