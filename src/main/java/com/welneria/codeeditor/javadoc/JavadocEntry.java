/*
 * One row of the Javadoc table, holding a single location string that is both shown and edited in
 * the table's only column.
 */
package com.welneria.codeeditor.javadoc;

import com.welneria.internal.gui.selector.table.TableRow;

/**
 * Javadoc location: an API URL or the path of a Javadoc directory.
 */
public class JavadocEntry extends TableRow {
    private String url;

    public JavadocEntry(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    protected Class<JavadocSelectorPanel.JavadocColumn> getColumnClass() {
        return JavadocSelectorPanel.JavadocColumn.class;
    }

    @Override
    protected Object getValueAt(Enum column) {
        // The column is ignored because LOCATION is the only column.
        return url;
    }

    @Override
    protected void setValueAt(Object value, Enum column) {
        // The edited value must be a String, or the cast fails.
        url = (String)value;
    }
}
