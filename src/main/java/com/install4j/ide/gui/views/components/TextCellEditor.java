/*
 * Text-field cell editor that can trim its result and turn empty text into null. It also stores a
 * value class, which getValueClass returns.
 */
package com.install4j.ide.gui.views.components;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * Cell editor that edits a value of the column's value class as text in the given field.
 */
public class TextCellEditor extends DefaultCellEditor {
    private final Class<?> valueClass;
    private final boolean trim;
    private final boolean emptyAsNull;

    /**
     * With trim the edited text loses surrounding blanks; with emptyAsNull an empty text gives
     * null; with singleClick one click starts editing instead of two.
     */
    public TextCellEditor(Class<?> valueClass, JTextField textField, boolean trim, boolean emptyAsNull, boolean singleClick) {
        super(textField);
        this.valueClass = valueClass;
        this.trim = trim;
        this.emptyAsNull = emptyAsNull;
        setClickCountToStart(singleClick ? 1 : 2);
    }

    public Class<?> getValueClass() {
        return valueClass;
    }

    @Override
    public Object getCellEditorValue() {
        // A DefaultCellEditor built on a JTextField returns the field's text, so the cast holds.
        String text = (String)super.getCellEditorValue();
        if (trim) {
            text = text.trim();
        }
        // With trim and emptyAsNull both set, "  " becomes "" and then null; without trim it stays
        // "  ".
        return emptyAsNull && text.isEmpty() ? null : text;
    }
}
