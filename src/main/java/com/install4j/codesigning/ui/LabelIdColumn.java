/*
 * Two-column layout, label then ID, for token certificate tables. Each constant holds its
 * ColumnSpec and prints as its header name.
 */
package com.install4j.codesigning.ui;

import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;

public enum LabelIdColumn implements ColumnSpecProvider {
    LABEL(new ColumnSpec().name("Label").width(200).columnClass(String.class)),
    ID(new ColumnSpec().name("ID").width(200).columnClass(String.class)),
    ;

    private final ColumnSpec spec;

    private LabelIdColumn(ColumnSpec spec) {
        this.spec = spec;
    }

    @Override
    public ColumnSpec getColumnSpec() {
        return spec;
    }

    @Override
    public String toString() {
        return spec.getName();
    }


}
