/*
 * Builds a selector panel: a single-selection table over a list of rows, plus buttons bound to
 * add, remove and optional move-up and move-down actions. The column providers, which must be enum
 * constants, drive both the table model's columns and each row's values. User actions go through
 * addItem, removeItem, moveItemUp, moveItemDown and enableSelection. These change the rows, fire
 * model events, call modified and then hooks such as rowsRemoved. The model's own add, remove and
 * move methods change rows through their parent. Validation runs per cell in the model's
 * setValueAt and for a whole row in stopCellEditing.
 */
package com.welneria.internal.gui.selector.table;

import com.welneria.internal.AppServices;
import com.welneria.internal.gui.Messages;
import com.welneria.internal.gui.ScrollPane;
import com.welneria.internal.gui.Utils;
import com.welneria.internal.gui.fields.ExtendedTextField;
import com.welneria.internal.gui.selector.Selector;
import com.welneria.internal.gui.selector.actions.AddAction;
import com.welneria.internal.gui.selector.actions.MoveDownAction;
import com.welneria.internal.gui.selector.actions.MoveUpAction;
import com.welneria.internal.gui.selector.actions.RemoveAction;

import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.CellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;

/**
 * Panel with a table of rows and buttons to add, remove and reorder them. The columns come from
 * getColumnSpecsProviders, which returns the constants of the rows' column enum. Subclasses that need their own fields in the table set-up return false
 * from isAutoInitSelector and call initSelector themselves.
 */
public abstract class TableSelector<E extends TableRow> extends JPanel implements Selector {
    private final Component parentComponent;
    private final RootExpandableRow root = new RootExpandableRow();
    @SuppressWarnings("unchecked")
    private final List<E> rows = (List<E>) (List<?>) root.getChildren();
    private final List<Action> actions = new ArrayList<>();
    private SelectorTable<?> table;
    private RowTableModel tableModel;
    private ScrollPane scrollPane;
    /**
     * Row that stopCellEditing checks in full; lastValidationValid being true means it already
     * passed or needs no check.
     */
    private E lastValidationRow;
    private boolean lastValidationValid = true;

    /**
     * How editRow starts editing a row.
     */
    public enum EditMode {
        /**
         * The row was just added with empty cells; canceling the edit removes it again.
         */
        ALL_EMPTY
    }

    protected TableSelector(Component parentComponent) {
        super(new BorderLayout(Utils.scale(5), 0));
        this.parentComponent = parentComponent;
        // initSelector runs here, before subclass field initializers; subclasses whose set-up
        // needs their own fields return false and call initSelector once those fields are set.
        if (isAutoInitSelector()) {
            initSelector();
        }
    }

    public Component getParentComponent() {
        return parentComponent;
    }

    protected boolean isAutoInitSelector() {
        return true;
    }

    public abstract ColumnSpecProvider[] getColumnSpecsProviders();

    /**
     * Column that add and edit start editing in.
     */
    @NotNull
    protected ColumnSpecProvider getDefaultColumn() {
        // Returns the first column; an override should return one of getColumnSpecsProviders, or
        // getDefaultColumnIndex yields -1.
        return getColumnSpecsProviders()[0];
    }

    /**
     * Editor of the column, or null for the table's default editor of the column type.
     */
    protected TableCellEditor getCellEditor(ColumnSpec columnSpec) {
        return null;
    }

    /**
     * Renderer of the column: by default the one of the column spec, or null for the table's
     * default renderer of the column type.
     */
    protected TableCellRenderer getCellRenderer(ColumnSpec columnSpec) {
        return columnSpec.createRenderer();
    }

    /**
     * Called at the start of initSelector to create what the editors and renderers use.
     */
    protected void setupControls() {
    }

    /**
     * Whether the rows can be moved up and down.
     */
    protected boolean isReorderSupported() {
        return true;
    }

    /**
     * Called at the end of initSelector to add listeners to the table.
     */
    protected void setupEventHandlers() {
    }

    /**
     * Text field for the cell editors of the table's columns.
     */
    protected ExtendedTextField createEditorTextField() {
        ExtendedTextField textField = new ExtendedTextField();
        textField.setBorder(null);
        return textField;
    }

    protected SelectorTable createSelectorTable(String instructions) {
        return new SelectorTable<>(instructions, this);
    }

    protected String getInstructions() {
        return null;
    }

    /**
     * New row for the add action, or null if rows cannot be added.
     */
    protected E createElement() {
        return null;
    }

    /**
     * Name of the rows for the undo texts.
     */
    protected String getItemName(boolean plural) {
        return plural ? "rows" : "row";
    }

    /**
     * Called after the user changed the rows.
     */
    public void modified() {
    }

    public ColumnSpec getColumnSpec(int column) {
        return getColumnSpecsProviders()[column].getColumnSpec();
    }

    public void initSelector() {
        setupControls();
        // setupControls runs first, so the editors and renderers it creates exist when
        // getCellEditor and getCellRenderer are asked below.
        tableModel = new RowTableModel();
        table = createSelectorTable(getInstructions());
        table.setModel(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // View column i equals model column i here, since nothing has reordered columns yet, so
        // spec i applies to column i.
        for (int i = 0; i < table.getColumnCount(); i++) {
            ColumnSpec spec = getColumnSpec(i);
            TableColumn column = table.getColumnModel().getColumn(i);
            column.setPreferredWidth(Utils.scale(spec.getWidth()));
            TableCellEditor editor = getCellEditor(spec);
            if (editor != null) {
                column.setCellEditor(editor);
            }
            TableCellRenderer renderer = getCellRenderer(spec);
            if (renderer != null) {
                column.setCellRenderer(renderer);
            }
        }
        scrollPane = new ScrollPane(table);
        add(scrollPane, BorderLayout.CENTER);

        actions.add(new AddAction(this, Messages.get("add.action"), Messages.get("add.description")));
        actions.add(new RemoveAction(this));
        if (isReorderSupported()) {
            actions.add(new MoveUpAction(this));
            actions.add(new MoveDownAction(this));
        }
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0, wrap 1", "[fill]"));
        // Each action is bound to its accelerator while focus is anywhere inside the table, and it
        // also gets a button in the right-hand column.
        for (Action action : actions) {
            KeyStroke keyStroke = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
            table.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, action);
            table.getActionMap().put(action, action);
            buttonPanel.add(new JButton(action));
        }
        add(buttonPanel, BorderLayout.EAST);
        table.getSelectionModel().addListSelectionListener(e -> updateActions());
        updateActions();
        setupEventHandlers();
    }

    private void updateActions() {
        for (Action action : actions) {
            // Add is always enabled; remove, move up and move down need a selected row.
            if (!(action instanceof AddAction)) {
                action.setEnabled(table.getSelectedRow() > -1);
            }
        }
    }

    public SelectorTable getTable() {
        return table;
    }

    public ScrollPane getScrollPane() {
        return scrollPane;
    }

    public List<E> getRows() {
        // Returns a copy, so callers cannot change the rows without the model events that the
        // methods here fire.
        return new ArrayList<>(rows);
    }

    public void setRows(List<? extends E> newRows) {
        // Refills the existing list instead of assigning a new one, because rows must stay the
        // list that root holds. Every row then gets root as its parent before one data-changed
        // event redraws the table.
        rows.clear();
        rows.addAll(newRows);
        newRows.forEach(row -> row.setParent(root));
        tableModel.fireTableDataChanged();
    }

    public void addRow(E row) {
        rows.add(row);
        row.setParent(root);
        // The new row is last, so if there are four rows after the add, rows 3 to 3 are reported
        // as inserted.
        tableModel.fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
    }

    /**
     * Inserts the row at the index.
     */
    public void addRow(E row, int index) {
        rows.add(index, row);
        row.setParent(root);
        tableModel.fireTableRowsInserted(index, index);
    }

    public SelectorTableModel getTableModel() {
        return tableModel;
    }

    /**
     * The current row that is equivalent to the row, which may stem from before the rows were
     * replaced.
     */
    public E refreshRow(E row) {
        // Returns the first current row equivalent to the given one, or the given row itself if
        // none matches, so a stale reference still yields something to select.
        for (E current : rows) {
            if (current.isEquivalentForRefresh(row)) {
                return current;
            }
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    public E castRow(TableRow row) {
        return (E) row;
    }

    public int getRowIndex(E row) {
        return rows.indexOf(row);
    }

    public int getColumnIndex(ColumnSpecProvider column) {
        // Index of the provider among the columns, or -1 if it is not one of them.
        return List.of(getColumnSpecsProviders()).indexOf(column);
    }

    public void setSelectedElement(E row) {
        setSelectedElement(row, true);
    }

    /**
     * Selects the row alone, or adds it to the selection if single is false.
     */
    public void setSelectedElement(E row, boolean single) {
        int index = rows.indexOf(row);
        if (single) {
            // Clearing first makes the row the only selection; an absent row (index -1) then
            // leaves nothing selected.
            table.clearSelection();
        }
        if (index > -1) {
            table.getSelectionModel().addSelectionInterval(index, index);
            table.scrollRectToVisible(table.getCellRect(index, 0, true));
        }
    }

    public void selectRows(List<E> selectedRows) {
        table.clearSelection();
        // Adds each row to the cleared selection; rows not in the table are skipped.
        for (E row : selectedRows) {
            setSelectedElement(row, false);
        }
    }

    /**
     * Removes the selected rows without reporting them to rowsRemoved.
     */
    public void removeSelectedRows() {
        // Commits a pending edit first, so it does not write into a row that is gone or has
        // shifted.
        stopEditing();
        int[] indices = table.getSelectedRows();
        // Walks the selected indices from highest to lowest so each removal leaves the lower
        // indices valid: for [1, 3], row 3 goes first and row 1 is still at index 1.
        for (int i = indices.length - 1; i >= 0; i--) {
            tableModel.removeRow(rows.get(indices[i]));
        }
    }

    /**
     * Called after the user removed rows.
     */
    protected void rowsRemoved(List<RemovedRow<E>> removedRows) {
    }

    protected void rowsMovedUp(List<E> movedRows) {
    }

    protected void rowsMovedDown(List<E> movedRows) {
    }

    protected void rowsEnabledChanged(List<E> changedRows, boolean enabled) {
    }

    public String getUndoAddedText(E row) {
        return "Added row";
    }

    public String getUndoRemovedText(int count, List<E> removedRows) {
        return "Removed " + rowCount(count);
    }

    public String getUndoMovedUpText(int count, List<E> movedRows) {
        return "Moved " + rowCount(count) + " up";
    }

    public String getUndoMovedDownText(int count, List<E> movedRows) {
        return "Moved " + rowCount(count) + " down";
    }

    public String getUndoCellEditText(ColumnSpecProvider column) {
        return "Changed \"" + column.getColumnSpec().getName() + "\"";
    }

    public String getUndoEnabledText(int count, List<E> changedRows) {
        return "Enabled " + rowCount(count);
    }

    public String getUndoDisabledText(int count, List<E> changedRows) {
        return "Disabled " + rowCount(count);
    }

    private String rowCount(int count) {
        // A count of 1 gives the singular item name alone; 3 gives "3 " plus the plural, as in "3
        // rows".
        return count == 1 ? getItemName(false) : count + " " + getItemName(true);
    }

    /**
     * The row at the index, or null if there is none (as for the index -1).
     */
    public E getRowAt(int index) {
        // Bounds are checked, so JTable's -1 for no selection, or a stale index, yields null
        // rather than an exception.
        return index > -1 && index < rows.size() ? rows.get(index) : null;
    }

    public E getSelectedRow() {
        return getRowAt(table.getSelectedRow());
    }

    private int getDefaultColumnIndex() {
        // Position of the default column among the providers, which is the model column that
        // editing starts in; -1 if the default is not among them.
        return List.of(getColumnSpecsProviders()).indexOf(getDefaultColumn());
    }

    @Override
    public void addItem() {
        doAdd();
    }

    /**
     * Adds the row from createElement and starts editing it.
     */
    protected void doAdd() {
        // Nothing happens when createElement returns null. Otherwise the new last row is selected,
        // its default cell is opened for editing and modified is called.
        E row = createElement();
        if (row != null) {
            addRow(row);
            selectRow(rows.size() - 1);
            table.editCellAt(rows.size() - 1, getDefaultColumnIndex());
            modified();
        }
    }

    @Override
    public void editItem() {
        int index = table.getSelectedRow();
        if (index > -1) {
            table.editCellAt(index, getDefaultColumnIndex());
        }
    }

    @Override
    public void duplicateItem() {
    }

    @Override
    public void removeItem() {
        int index = table.getSelectedRow();
        if (index > -1) {
            stopEditing();
            E row = rows.remove(index);
            tableModel.fireTableRowsDeleted(index, index);
            // Selects the row that moved into the freed slot, or the new last row. Removing index
            // 2 of 3 selects min(2, 1) = 1; removing the only row gives -1, which selectRow
            // ignores.
            selectRow(Math.min(index, rows.size() - 1));
            modified();
            // Reports the row together with root and its former index, so the removal can be
            // undone.
            rowsRemoved(List.of(new RemovedRow<>(row, root, index)));
        }
    }

    @Override
    public void moveItemUp() {
        moveRow(table.getSelectedRow(), -1);
    }

    @Override
    public void moveItemDown() {
        moveRow(table.getSelectedRow(), 1);
    }

    private void moveRow(int index, int offset) {
        int target = index + offset;
        // Moves only when the target lies inside the list: moving up from index 0 gives -1 and
        // moving down from the last row gives the size, and both are ignored, as is a missing
        // selection (-1).
        if (index > -1 && target > -1 && target < rows.size()) {
            stopEditing();
            E row = rows.remove(index);
            // Removal shifts the later rows down by one, so inserting at index plus offset puts
            // the row exactly one step away; for example, 2 with offset -1 lands at 1.
            rows.add(target, row);
            tableModel.fireTableDataChanged();
            selectRow(target);
            modified();
            if (offset < 0) {
                rowsMovedUp(List.of(row));
            } else {
                rowsMovedDown(List.of(row));
            }
        }
    }

    @Override
    public void enableSelection(boolean enabled) {
        // The indices are read before changeEnabled fires its data-changed event, and the same
        // indices then pick the rows passed to rowsEnabledChanged; nothing is reported when
        // nothing is selected.
        int[] indices = table.getSelectedRows();
        changeEnabled(indices, enabled);
        if (indices.length > 0) {
            List<E> changedRows = new ArrayList<>();
            for (int index : indices) {
                changedRows.add(rows.get(index));
            }
            rowsEnabledChanged(changedRows, enabled);
        }
    }

    /**
     * Enables or disables the rows at the indices.
     */
    public void changeEnabled(int[] indices, boolean enabled) {
        for (int index : indices) {
            setRowEnabled(rows.get(index), enabled);
        }
        // Fires one event and makes one modified call after all rows, and none for an empty array.
        if (indices.length > 0) {
            tableModel.fireTableDataChanged();
            modified();
        }
    }

    /**
     * Sets the enabled state of a row; rows without one ignore it.
     */
    protected void setRowEnabled(E row, boolean enabled) {
    }

    private void selectRow(int index) {
        if (index > -1) {
            // Replaces the selection with the row and scrolls it into view; -1 leaves the
            // selection untouched.
            table.getSelectionModel().setSelectionInterval(index, index);
            table.scrollRectToVisible(table.getCellRect(index, 0, true));
        }
    }

    public void stopEditing() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }

    /**
     * Selects the row if asked and starts editing it in the column.
     */
    public void editRow(E row, int column, boolean select, EditMode mode) {
        int index = rows.indexOf(row);
        if (select) {
            selectRow(index);
        }
        // The listener is added only when editing actually started and the mode is ALL_EMPTY. It
        // removes itself on either outcome, so it acts once. On cancel it removes the row through
        // the model, which fires the change and calls modified.
        if (table.editCellAt(index, column) && mode == EditMode.ALL_EMPTY) {
            CellEditor editor = table.getCellEditor();
            editor.addCellEditorListener(new CellEditorListener() {
                @Override
                public void editingStopped(ChangeEvent e) {
                    editor.removeCellEditorListener(this);
                }

                @Override
                public void editingCanceled(ChangeEvent e) {
                    editor.removeCellEditorListener(this);
                    tableModel.removeRow(row);
                }
            });
        }
    }

    /**
     * The row whose cells stopCellEditing checks as long as it is not marked valid, usually a row
     * just added.
     */
    public void setLastValidationRow(E row) {
        lastValidationRow = row;
    }

    public void resetValidation(boolean valid) {
        lastValidationValid = valid;
    }

    /**
     * Commits a pending cell edit and checks every cell of the last validation row. Returns false,
     * after telling the user and editing the offending cell, if something is invalid.
     */
    @SuppressWarnings("unchecked")
    public boolean stopCellEditing() {
        // If the editor refuses to commit its value, the selector reports failure at once.
        if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
            return false;
        }
        // The full check runs only while the row is unmarked and still in the table. A passing
        // check sets the flag, so later calls skip the check until resetValidation(false).
        if (lastValidationRow != null && !lastValidationValid && rows.contains(lastValidationRow)) {
            ColumnSpecProvider[] columns = getColumnSpecsProviders();
            for (int i = 0; i < columns.length; i++) {
                Enum<?> column = (Enum<?>)columns[i];
                Object value = lastValidationRow.getValue(column);
                // Old and new are both the current value, since only what the row already holds is
                // checked.
                ValidationResult result = lastValidationRow.validate(value, value, column, this);
                if (!result.isValid()) {
                    AppServices.getInstance().showMessage(this, result.getMessage(), null, JOptionPane.ERROR_MESSAGE);
                    // Edits the first invalid cell with no mode, so canceling that edit keeps the
                    // row.
                    editRow(lastValidationRow, i, true, null);
                    return false;
                }
            }
            lastValidationValid = true;
        }
        return true;
    }

    public void cancelCellEditing() {
        if (table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
    }

    /**
     * A row removed by the user, with the parent and index it had.
     */
    public static class RemovedRow<E extends TableRow> {
        private final E element;
        private final ExpandableRow parent;
        private final int index;

        public RemovedRow(E element, ExpandableRow parent, int index) {
            this.element = element;
            this.parent = parent;
            this.index = index;
        }

        public E getElement() {
            return element;
        }

        public ExpandableRow getParent() {
            return parent;
        }

        public int getIndex() {
            return index;
        }
    }

    private class RowTableModel extends SelectorTableModel {
        @Override
        public int getRowCount() {
            // Row and column counts, names, types and editability all come from rows and the
            // column specs, so the model holds no state of its own.
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return getColumnSpecsProviders().length;
        }

        @Override
        public String getColumnName(int column) {
            return getColumnSpec(column).getName();
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return getColumnSpec(column).getType();
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return getColumnSpec(column).isEditable();
        }

        @Override
        public Object getValueAt(int row, int column) {
            return rows.get(row).getValueAt(getColumnEnum(column));
        }

        /**
         * Sets the value unless the row's validation rejects it, which is reported to the user.
         */
        @Override
        public void setValueAt(Object value, int row, int column) {
            E element = rows.get(row);
            Object old = element.getValueAt(getColumnEnum(column));
            // Validation sees both the value before the change and the one entered; a rejection is
            // shown and the value is dropped, leaving the cell unchanged.
            ValidationResult result = element.validate(old, value, getColumnEnum(column), TableSelector.this);
            if (!result.isValid()) {
                AppServices.getInstance().showMessage(TableSelector.this, result.getMessage(), null, JOptionPane.ERROR_MESSAGE);
                return;
            }
            element.setValueAt(value, getColumnEnum(column));
            fireTableCellUpdated(row, column);
            // modified fires only for a real change, compared null-safely: null to null, or an
            // equal value, does not count.
            if (old == null ? value != null : !old.equals(value)) {
                modified();
            }
        }

        @Override
        public void addRow(ExpandableRow parent, int index, TableRow row) {
            // Edits go through the parent row, which is root for selector rows; every change
            // redraws the whole table and calls modified.
            parent.addChild(index, row);
            row.setParent(parent);
            fireTableDataChanged();
            modified();
        }

        @Override
        public void removeRow(TableRow row) {
            row.getParent().removeChild(row);
            fireTableDataChanged();
            modified();
        }

        @Override
        public void moveUpRow(TableRow row) {
            moveRow(row, -1);
        }

        @Override
        public void moveDownRow(TableRow row) {
            moveRow(row, 1);
        }

        private void moveRow(TableRow row, int offset) {
            ExpandableRow parent = row.getParent();
            int index = parent.getChildIndex(row);
            parent.removeChild(row);
            // Removing the row first shifts the later siblings down, so index plus offset puts the
            // row one place up or down.
            parent.addChild(index + offset, row);
            fireTableDataChanged();
            modified();
        }

        private Enum<?> getColumnEnum(int column) {
            // Column providers must be enum constants; this cast maps a model column to the
            // constant that rows take as their key.
            return (Enum<?>)getColumnSpecsProviders()[column];
        }
    }
}
