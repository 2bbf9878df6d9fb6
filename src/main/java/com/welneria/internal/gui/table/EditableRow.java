/*
 * Name/value table row that stores an edited string and shows the default value whenever that
 * string is empty. Edits from the table go through setValueAt with an enum column, are written to
 * the edited object with applyValue, and are reported to valueChanged only when they changed the
 * stored value; the int-column overload used by undo and redo applies the value without reporting
 * it.
 */
package com.welneria.internal.gui.table;

import com.welneria.internal.gui.selector.table.TableRow;
import com.welneria.internal.gui.selector.table.TableSelector;

/**
 * Row of a name/value table whose value can be edited. An empty value shows the default value.
 */
public abstract class EditableRow extends TableRow {
    private String value;

    protected EditableRow(String value, TableSelector<?> table) {
        // A null value is stored as "", so the row starts out showing its default.
        this.value = value == null ? "" : value;
    }

    protected abstract String getRowName();

    protected abstract String getDefaultValue();

    /**
     * Writes the current value to the edited object.
     */
    protected abstract void applyValue();

    /**
     * Called after the value was changed in the table.
     */
    protected abstract void valueChanged(String previous, String current);

    public String getValue() {
        return value;
    }

    @Override
    protected Class<? extends Enum> getColumnClass() {
        return TableColumnType.class;
    }

    @Override
    protected Object getValueAt(Enum column) {
        if (column == TableColumnType.NAME) {
            return getRowName();
        }
        // Every column other than NAME is treated as the value column.
        return value.isEmpty() ? getDefaultValue() : value;
    }

    /**
     * A value entered in the table, which is reported to valueChanged.
     */
    @Override
    protected void setValueAt(Object newValue, Enum column) {
        if (column == TableColumnType.VALUE) {
            String previous = value;
            applyText(newValue);
            // With default "8080", typing "8080" into an empty row stores "" again, so nothing
            // changed and valueChanged is not called.
            if (!previous.equals(value)) {
                valueChanged(previous, value);
            }
        }
    }

    /**
     * A value set by undo or redo, which is not reported again.
     */
    @Override
    public void setValueAt(Object newValue, int column) {
        // The index selects a TableColumnType constant, so 0 is NAME and 1 is VALUE; any other
        // index throws ArrayIndexOutOfBoundsException.
        if (TableColumnType.values()[column] == TableColumnType.VALUE) {
            applyText(newValue);
        }
    }

    private void applyText(Object newValue) {
        // A null entry clears the value, which then shows the default again.
        String text = newValue == null ? "" : newValue.toString();
        // The shown default is not taken as a value of its own.
        value = text.equals(getDefaultValue()) ? "" : text;
        // applyValue runs on every write, also when the text is the same as before.
        applyValue();
    }
}
