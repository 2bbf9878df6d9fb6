/*
 * Row that holds one string and maps it to its selector's key column only: every other column
 * reads as null and ignores writes.
 */
package com.welneria.internal.gui.selector.table;

/**
 * Row of a text table selector; its text is the value of the selector's key column.
 */
@SuppressWarnings("rawtypes")
public abstract class TextRow extends TableRow {
    private final TextTableSelector<?> selector;
    private String text;

    protected TextRow(String text, TextTableSelector<?> selector) {
        this.text = text;
        this.selector = selector;
    }

    public String getText() {
        return text;
    }

    public TextTableSelector<?> getSelector() {
        return selector;
    }

    @Override
    protected Object getValueAt(Enum column) {
        // Columns are compared by identity, which works because columns are enum constants; any
        // column other than the key reads as null.
        return column == selector.getKeyColumn() ? text : null;
    }

    @Override
    protected void setValueAt(Object value, Enum column) {
        if (column == selector.getKeyColumn()) {
            // The cast needs a String value (or null) and throws ClassCastException for anything
            // else.
            text = (String)value;
        }
    }
}
