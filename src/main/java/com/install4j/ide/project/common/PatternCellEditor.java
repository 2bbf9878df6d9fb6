/*
 * Cell editor whose visible component is the ComponentFactory's wrapper around the text field, so
 * variable insertion is available while a pattern is edited.
 */
package com.install4j.ide.project.common;

import com.install4j.variables.ComponentFactory;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Edits a name pattern in a table cell, in the text field together with what the project's
 * component factory adds to it for inserting variables.
 */
public class PatternCellEditor extends DefaultCellEditor {
    public static final int DEFAULT_MODE = 0;

    private final JComponent component;

    public PatternCellEditor(JTextField textField, int mode, JTable table, ComponentFactory context) {
        super(textField);
        component = context.createComponent(textField);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The superclass call loads the cell value into the text field; the method returns the
        // wrapper, which contains that field.
        super.getTableCellEditorComponent(table, value, isSelected, row, column);
        return component;
    }
}
