/*
 * Cell editor that shows the cell value as a label with a choose button and edits the row's
 * property in a dialog. The dialog comes from a per-host cache that createComponent fills on first
 * use. Opening the dialog loads the property into it when it is a BaseEditDialog; closing it
 * either cancels the edit, or stops it and tells the host about the change.
 */
package com.install4j.ide.gui.config.editors;

import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.gui.FileChooserUtil;
import com.install4j.ide.gui.config.beans.CellEditorHost;
import com.jidesoft.grid.Property;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.WeakHashMap;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * Cell editor of a property table that edits the value in a dialog. Subclasses keep one dialog per
 * host in their cache. The cell shows the value with a button that opens the dialog; with
 * openImmediately the dialog opens as soon as editing starts.
 */
public abstract class BaseCellEditor extends AbstractCellEditor implements TableCellEditor {
    private final CellEditorHost host;
    private final boolean openImmediately;
    private final JPanel component = new JPanel(new BorderLayout());
    private final JLabel valueLabel = new JLabel();
    private Property property;

    protected BaseCellEditor(CellEditorHost host, boolean openImmediately) {
        this.host = host;
        this.openImmediately = openImmediately;
        JButton button = FileChooserUtil.createChooseButton();
        button.addActionListener(e -> openDialog());
        component.add(valueLabel, BorderLayout.CENTER);
        component.add(button, BorderLayout.EAST);
    }

    protected abstract WeakHashMap<CellEditorHost, ? extends BaseDialog> getCache();

    protected abstract BaseDialog createComponent();

    public CellEditorHost getHost() {
        return host;
    }

    public Property getProperty() {
        return property;
    }

    @SuppressWarnings("unchecked")
    public BaseDialog getDialog() {
        // The cast lets computeIfAbsent store the created dialog; keys are weak, so an entry can
        // go once its host is no longer referenced elsewhere.
        return ((WeakHashMap<CellEditorHost, BaseDialog>)getCache()).computeIfAbsent(host, h -> createComponent());
    }

    @Override
    public Object getCellEditorValue() {
        // The value is read from the property, not the label, so only what the dialog stored there
        // reaches the table.
        return property.getValue();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The row's property is recorded before any dialog opens, because openDialog and
        // getCellEditorValue both use it.
        property = host.getProperty(row);
        valueLabel.setText(value == null ? "" : value.toString());
        if (openImmediately) {
            // Deferred with invokeLater so the editor component is installed in the table before
            // the dialog appears.
            SwingUtilities.invokeLater(this::openDialog);
        }
        return component;
    }

    private void openDialog() {
        BaseDialog dialog = getDialog();
        if (dialog instanceof BaseEditDialog editDialog) {
            editDialog.onPropertyChanged(property);
            editDialog.setValue(property.getValue());
        }
        dialog.setVisible(true);
        if (dialog.isCanceled()) {
            cancelCellEditing();
        } else {
            stopCellEditing();
            host.modified();
        }
    }
}
