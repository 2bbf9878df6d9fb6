/*
 * Declares the single table column, an editable String column named "File" that carries
 * AbstractFileSelector.MULTIPLE_FILES_CONTEXT, so isFileColumn recognizes it and file editing and
 * rendering apply to it.
 */
package com.install4j.c.d.b.filelist;

import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;

public enum FileColumn implements ColumnSpecProvider {
    FILE(new ColumnSpec().name("File").type(String.class).editorContext(AbstractFileSelector.MULTIPLE_FILES_CONTEXT).editable(true));

    private final ColumnSpec columnSpec;

    FileColumn(ColumnSpec columnSpec) {
        this.columnSpec = columnSpec;
    }

    @Override
    public ColumnSpec getColumnSpec() {
        return columnSpec;
    }
}
