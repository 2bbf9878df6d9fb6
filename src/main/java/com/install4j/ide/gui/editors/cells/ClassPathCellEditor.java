/*
 * Edits a table cell as a plain string through a text field that the ComponentFactory wraps with
 * its variable insertion support. The three flags are stored as client properties on the field
 * before the wrapper is created. The table shows the wrapper, not the bare field.
 */
package com.install4j.ide.gui.editors.cells;

import com.install4j.variables.ComponentFactory;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor for text in which variables can be inserted. The flags choose which runtime
 * variables the variable chooser offers.
 */
public class ClassPathCellEditor extends AbstractCellEditor implements TableCellEditor {
    private final JTextField textField = new JTextField();
    private final JComponent component;

    public ClassPathCellEditor(Class<String> valueType, ComponentFactory componentFactory,
                               boolean installerVariables, boolean launcherVariables, boolean i18nVariables) {
        textField.putClientProperty(ComponentFactory.SHOW_INSTALLER_VARIABLES_KEY, installerVariables);
        textField.putClientProperty(ComponentFactory.SHOW_LAUNCHER_VARIABLES_KEY, launcherVariables);
        textField.putClientProperty(ComponentFactory.SHOW_I18N_VARIABLES_KEY, i18nVariables);
        // Pressing Enter in the field commits the edit.
        textField.addActionListener(e -> stopCellEditing());
        component = componentFactory.createComponent(textField);
    }

    protected JTextField getTextField() {
        return textField;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // A null cell shows as an empty field.
        textField.setText(value == null ? "" : value.toString());
        return component;
    }

    @Override
    public Object getCellEditorValue() {
        // Always a String; an empty field gives "" rather than null.
        return textField.getText();
    }
}
