/*
 * Table cell editor for a file path. It returns a panel with the factory-decorated text field and
 * a chooser button on its east side. The button writes the first chosen file into the field and
 * commits the edit, then passes any further files to the consumer.
 */
package com.install4j.c.d.b;

import com.welneria.internal.gui.FileChooserUtil;
import com.install4j.variables.ComponentFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Cell editor for a file path: the text field with a button that opens the file chooser. The
 * first chosen file goes into the cell; further ones are handed to the consumer. The table model
 * validates the value when editing stops.
 */
public class ValidatingCellEditor extends DefaultCellEditor {
    private final JPanel panel = new JPanel(new BorderLayout());

    public ValidatingCellEditor(JTextField textField, EditorType editorType, JTable table, ComponentFactory componentFactory,
                                FileChooserCallback chooser, Consumer<Collection<File>> additionalFiles) {
        super(textField);
        // Editing starts only on a double click.
        setClickCountToStart(2);
        JButton button = FileChooserUtil.createChooseButton();
        button.addActionListener(e -> {
            // Copied into an ArrayList because chooseFiles may return an immutable List.of, on
            // which removeFirst would throw.
            List<File> files = new ArrayList<>(chooser.chooseFiles(e));
            if (!files.isEmpty()) {
                textField.setText(files.removeFirst().getPath());
                // Committing before the consumer runs means the first file is already the cell's
                // value when the other files are handled.
                stopCellEditing();
                if (!files.isEmpty()) {
                    additionalFiles.accept(files);
                }
            }
        });
        if (editorType == EditorType.DEFAULT) {
            panel.add(componentFactory.createComponent(textField), BorderLayout.CENTER);
        }
        panel.add(button, BorderLayout.EAST);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The superclass call loads the value into the text field; the panel that holds that field
        // is returned in its place.
        super.getTableCellEditorComponent(table, value, isSelected, row, column);
        return panel;
    }
}
