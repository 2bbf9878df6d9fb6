/*
 * Table row holding one file path as text; its columns come from FileColumn, so it shows the
 * single File column.
 */
package com.install4j.c.d.b.filelist;

import com.welneria.internal.gui.selector.table.TextRow;

public class FileNode extends TextRow {
    public FileNode(String file, FileSelector fileSelector) {
        super(file, fileSelector);
    }

    @Override
    protected Class<FileColumn> getColumnClass() {
        return FileColumn.class;
    }
}
