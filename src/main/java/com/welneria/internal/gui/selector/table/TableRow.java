/*
 * Base for the selector's rows: subclasses map each constant of their column enum to a value, and
 * may accept edits and check them. Each row records its parent, from which it derives its level
 * and its previous sibling. TableSelector reads and writes values by enum constant and checks
 * entered values through validate before setValueAt applies them.
 */
package com.welneria.internal.gui.selector.table;

import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.validation.ValidationResult;

/**
 * Row of a table selector. Its columns are the constants of the enum returned by getColumnClass,
 * in the order of the selector's column specs.
 */
@SuppressWarnings("rawtypes")
public abstract class TableRow {
    private ExpandableRow parent;

    /**
     * The row this row is a child of: the root for the rows of a table selector.
     */
    public ExpandableRow getParent() {
        return parent;
    }

    void setParent(ExpandableRow parent) {
        this.parent = parent;
    }

    /**
     * The depth of the row, 1 for the rows of a table selector.
     */
    public int getLevel() {
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    /**
     * The row before this one under the same parent, or null.
     */
    public TableRow getPreviousSibling() {
        // An index of 0, or a row missing from its parent (-1), both give null, since only index 1
        // and above have a predecessor.
        int index = parent == null ? -1 : parent.getChildIndex(this);
        return index > 0 ? (TableRow) parent.getChildren().get(index - 1) : null;
    }

    /**
     * Sets the value of the column at the index of the column enum's constants.
     */
    public void setValueAt(Object value, int column) {
        // Maps a model column index to the enum constant in declaration order, so column 2 means
        // the third constant.
        setValueAt(value, getColumnClass().getEnumConstants()[column]);
    }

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
     * The first invalid result of checking every column's current value, or ValidationResult.OK.
     */
    @SuppressWarnings("unchecked")
    public ValidationResult getValidationResult() {
        for (Enum column : getColumnClass().getEnumConstants()) {
            Object value = getValueAt(column);
            // Checks the current value as both the old and the new value and passes no selector,
            // so validate overrides must handle a null table.
            ValidationResult result = validate(value, value, column, null);
            if (!result.isValid()) {
                return result;
            }
        }
        return ValidationResult.OK;
    }

    /**
     * Tells whether the other row shows the same element, so a refreshed table keeps it selected.
     */
    public boolean isEquivalentForRefresh(TableRow other) {
        return equals(other);
    }
}
