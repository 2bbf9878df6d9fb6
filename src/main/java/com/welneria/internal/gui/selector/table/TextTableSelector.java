/*
 * Table selector that converts between a list of plain values and rows holding their text:
 * setValues turns each value into text with toText and builds a row per value, and getValues reads
 * each row's key column back through toValue. Subclasses supply the row factory and can override
 * both conversions to keep the round trip lossless.
 */
package com.welneria.internal.gui.selector.table;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Table selector whose rows each stand for one value, shown and edited as text in the key column.
 */
public abstract class TextTableSelector<E extends TableRow> extends TableSelector<E> {
    protected TextTableSelector(Component parentComponent) {
        super(parentComponent);
    }

    /**
     * New row holding the text.
     */
    protected abstract TableRow createElement(String text);

    /**
     * The add action starts with an empty row.
     */
    @Override
    protected E createElement() {
        // The empty string goes through the subclass's text factory, so a new row looks the same
        // as one built from a value whose text is empty.
        return castRow(createElement(""));
    }

    /**
     * The column that holds the text of a row.
     */
    @NotNull
    protected ColumnSpecProvider getKeyColumn() {
        // getValues casts this column to Enum, so an override must still return an enum constant.
        return getDefaultColumn();
    }

    @NotNull
    protected Object toValue(@NotNull String text) {
        // By default the text is returned as the value, so a plain string list round-trips
        // unchanged.
        return text;
    }

    @NotNull
    protected String toText(@NotNull Object value) {
        // String.valueOf turns each value into its text, so a value 3 becomes the text "3".
        return String.valueOf(value);
    }

    /**
     * Replaces the rows by one row per value.
     */
    public void setValues(List<?> values) {
        List<E> rows = new ArrayList<>();
        for (Object value : values) {
            rows.add(castRow(createElement(toText(value))));
        }
        // The new rows are only handed to setRows after every one is built, so a failing
        // conversion leaves the old rows in place.
        setRows(rows);
    }

    public List<Object> getValues() {
        List<Object> values = new ArrayList<>();
        for (E row : getRows()) {
            // Rows are read in table order, so the result follows the current row order, including
            // edits and rows the user added.
            values.add(toValue((String)row.getValue((Enum<?>)getKeyColumn())));
        }
        return values;
    }
}
