/*
 * Single editable "Pattern" column for the pattern selector table. PatternSelectorPanel compares
 * this constant's ColumnSpec by identity to decide where to install its pattern cell editor.
 */
package com.install4j.codesigning.ui;

import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;

public enum PatternColumn implements ColumnSpecProvider {
    PATTERN(new ColumnSpec().name("Pattern").columnClass(String.class).editable(true));

    private final ColumnSpec spec;

    private PatternColumn(ColumnSpec spec) {
        this.spec = spec;
    }

    @Override
    public ColumnSpec getColumnSpec() {
        return spec;
    }
}
