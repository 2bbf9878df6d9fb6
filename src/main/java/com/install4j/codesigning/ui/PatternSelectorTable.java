/*
 * Selector table bound to PatternColumn, created by PatternSelectorPanel with itself as the owning
 * panel.
 */
package com.install4j.codesigning.ui;

import com.welneria.internal.gui.selector.table.SelectorTable;

public class PatternSelectorTable extends SelectorTable<PatternColumn> {
    public PatternSelectorTable(String instructions, PatternSelectorPanel selectorPanel) {
        super(instructions, selectorPanel);
    }

    @Override
    protected Class<PatternColumn> getColumnClass() {
        return PatternColumn.class;
    }
}
