/*
 * Edits table cells as text in a panel that is built once, on first use, from subclass-supplied
 * prefix components and buttons placed around one shared text field. Each edit loads the cell
 * value into the field, and the field's text is the edited value. Enter in the field goes through
 * commitEdit, which stops editing. bindTable runs before the panel is first built, and again
 * whenever a different table starts an edit, so subclasses can use the table when they add
 * components.
 */
package com.welneria.internal.gui.celleditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor with a text field between optional prefix components and buttons. The first
 * time it edits a cell of a table, bindTable is called with that table. Enter commits the edit;
 * shortcutKeyStroke is the key that subclasses bind to their main button.
 */
public abstract class TextFieldCellEditor extends AbstractCellEditor implements TableCellEditor {
    /**
     * Shift+Enter; only subclasses bind it, and nothing in this class listens for it.
     */
    protected final KeyStroke shortcutKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK);
    protected final JTextField _textField = new JTextField();
    private JPanel panel;
    /**
     * Remembered so bindTable runs again only when a different table starts an edit.
     */
    private JTable boundTable;

    protected void bindTable(JTable table) {
    }

    protected void addPrefixComponents(List<JComponent> jcoms) {
    }

    protected void addButtons(List<JComponent> jcoms) {
    }

    public JTextField getTextField() {
        return _textField;
    }

    protected void commitEdit() {
        stopCellEditing();
    }

    private JPanel getPanel() {
        // The panel and its hooks are created once and reused by later edits, so
        // addPrefixComponents and addButtons run only once per editor.
        if (panel == null) {
            panel = new JPanel(new BorderLayout());
            List<JComponent> prefixComponents = new ArrayList<>();
            addPrefixComponents(prefixComponents);
            List<JComponent> buttons = new ArrayList<>();
            addButtons(buttons);
            Box prefixBox = Box.createHorizontalBox();
            prefixComponents.forEach(prefixBox::add);
            Box buttonBox = Box.createHorizontalBox();
            buttons.forEach(buttonBox::add);
            panel.add(prefixBox, BorderLayout.WEST);
            panel.add(_textField, BorderLayout.CENTER);
            panel.add(buttonBox, BorderLayout.EAST);
            _textField.setBorder(null);
            // A text field fires its action on Enter, which commits through the overridable
            // commitEdit.
            _textField.addActionListener(e -> commitEdit());
        }
        return panel;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        if (table != boundTable) {
            boundTable = table;
            bindTable(table);
        }
        JPanel editorPanel = getPanel();
        _textField.setText(value == null ? "" : value.toString());
        // Focus is requested later because the panel returned here is not yet shown in the table
        // when this runs.
        SwingUtilities.invokeLater(_textField::requestFocusInWindow);
        return editorPanel;
    }

    @Override
    public Object getCellEditorValue() {
        return _textField.getText();
    }

    @Override
    public boolean isCellEditable(EventObject e) {
        // Key events and other non-mouse events start editing at once; a mouse click needs a count
        // of 2, so a single click only selects the cell.
        return !(e instanceof MouseEvent me) || me.getClickCount() >= 2;
    }
}
