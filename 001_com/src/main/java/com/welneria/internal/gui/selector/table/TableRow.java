package com.welneria.internal.gui.selector.table;

import com.jidesoft.validation.ValidationResult;

/**
 * Row of a table selector. Its columns are the constants of the enum returned by getColumnClass,
 * in the order of the selector's column specs.
 */
@SuppressWarnings("rawtypes")
public abstract class TableRow {
    protected abstract Class<? extends Enum> getColumnClass();

    protected abstract Object getValueAt(Enum column);

    protected void setValueAt(Object value, Enum column) {
    }

    /**
     * The value of the column, for views outside this package.
     */
    public final Object getValue(Enum column) {
        return getValueAt(column);
    }

    /**
     * Checks a value entered in the column before it is set; an invalid result rejects the value.
     */
    protected ValidationResult validate(Object oldValue, Object newValue, Enum column, TableSelector table) {
        return ValidationResult.OK;
    }

    /**
     * Tells whether the other row shows the same element, so a refreshed table keeps it selected.
     */
    public boolean isEquivalentForRefresh(TableRow other) {
        return equals(other);
    }
}
