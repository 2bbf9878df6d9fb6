package com.welneria.internal.gui.table;

import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;

/**
 * Columns of a name/value table: the row's name and its editable value.
 */
public enum TableColumnType implements ColumnSpecProvider {
    /**
     * Two columns of a name/value table, each giving a column spec with its default title, or with
     * another title through createColumnSpec.
     */
    NAME("Name", false),
    VALUE("Value", true);

    private final String defaultTitle;
    private final boolean editable;

    TableColumnType(String defaultTitle, boolean editable) {
        this.defaultTitle = defaultTitle;
        this.editable = editable;
    }

    @Override
    public ColumnSpec getColumnSpec() {
        return createColumnSpec(defaultTitle);
    }

    /**
     * A spec for this column under another title.
     */
    public ColumnSpec createColumnSpec(String title) {
        // Every column is 250 wide, and the constant's flag decides whether it can be edited, so
        // NAME is read-only and VALUE is editable.
        return new ColumnSpec().withName(title).withWidth(250).withEditable(editable);
    }
}
