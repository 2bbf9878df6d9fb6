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
    public Object getValueAt(int column) {
        return url;
    }

    @Override
    public void setValueAt(Object value, int column) {
        url = (String)value;
    }
}
