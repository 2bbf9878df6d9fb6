/*
 * Combines a text field and a choose button in one panel, optionally with an extra component
 * between them, for use as a table cell editor or as a standalone field. The choose button passes
 * the callback's chosen file to setFile, which writes the path into the field and, inside a table,
 * ends editing so the table reads the field's text back through getCellEditorValue.
 */
package com.install4j.ide.gui.components;

import com.welneria.internal.gui.FileChooserUtil;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.c.d.b.FileChooserCallback;
import com.install4j.editor.binding.BoundTextField;
import com.install4j.variables.ComponentFactory;

import java.awt.Component;
import java.io.File;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * Text field for a file path with a button that chooses the file. With a table it is the editor
 * of a file column, and choosing a file ends the edit.
 */
public class FileEditor extends AbstractCellEditor implements TableCellEditor {
    private final JTextField textField;
    private final JTable table;
    private final FileChooserCallback fileBrowser;
    private final JPanel component;

    /**
     * The factory adds the variable chooser to the field; the selector is the table selector the
     * editor belongs to and the owner the parent of its dialogs, both may be null.
     */
    public FileEditor(JTextField textField, TableSelector<?> selector, JTable table, ComponentFactory settings, FileChooserCallback fileBrowser, Component owner) {
        this(textField, table, settings, fileBrowser, null);
    }

    /**
     * The extra component is shown between the field and the choose button.
     */
    protected FileEditor(JTextField textField, JTable table, ComponentFactory settings, FileChooserCallback fileBrowser, JComponent extra) {
        this.textField = textField;
        this.table = table;
        this.fileBrowser = fileBrowser;
        JButton chooseButton = FileChooserUtil.createChooseButton();
        // A null result from chooseFile leaves the field unchanged, because setFile ignores null.
        chooseButton.addActionListener(e -> setFile(fileBrowser.chooseFile(e)));
        // With a factory the panel holds whatever it builds around the field; without one the bare
        // field goes in.
        component = FileChooserUtil.createChooserPanel(settings != null ? settings.createComponent(textField) : textField, chooseButton, extra);
    }

    public JComponent getComponent() {
        return component;
    }

    public JTextField getTextField() {
        return textField;
    }

    protected FileChooserCallback getFileBrowser() {
        return fileBrowser;
    }

    /**
     * Shows the path of a chosen file, and a bound field hands it to the model as typed text does;
     * null leaves the field as it is.
     */
    protected void setFile(File file) {
        if (file != null) {
            if (textField instanceof BoundTextField boundField) {
                boundField.setTextUntracked(file.getPath());
            } else {
                textField.setText(file.getPath());
            }
            // Without a table the editor is a plain field and there is no cell edit to stop.
            if (table != null) {
                // Stopping here makes the table take the new path without any further action from
                // the user.
                stopCellEditing();
            }
        }
    }

    @Override
    public Object getCellEditorValue() {
        return textField.getText();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // A null cell value starts the field empty; the same panel is returned for every cell, so
        // it edits one cell at a time.
        textField.setText(value == null ? "" : value.toString());
        return component;
    }
}
