/*
 * Holds one editable string for a selector table row with PatternColumn columns; every column
 * reads and writes the same pattern, so setValueAt changes what getPattern returns, and a
 * non-String value fails the cast.
 */
package com.install4j.codesigning.ui;

import com.welneria.internal.gui.selector.table.TableRow;

/**
 * One name pattern in the pattern selector table.
 */
public class PatternRow extends TableRow {
    private String pattern;

    public PatternRow(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    @Override
    protected Class<PatternColumn> getColumnClass() {
        return PatternColumn.class;
    }

    @Override
    protected Object getValueAt(Enum column) {
        return pattern;
    }

    @Override
    protected void setValueAt(Object value, Enum column) {
        pattern = (String)value;
    }
}
