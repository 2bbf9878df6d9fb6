/*
 * Presents rows as a sortable, filterable JTable and returns the chosen row through
 * getSelectedElement. setupControls builds a table model that reads the rows list and each
 * column's ColumnSpec on demand. It then attaches a TableRowSorter that does both the sorting and
 * the filtering. createCenterPanel lays out the instructions, the filter row and the table.
 * setupEventHandlers ties selection to the OK button, double clicks to doOk and filter edits to
 * applyFilter. Every index the table reports is a view index and is converted to a model index
 * before rows are read.
 */
package com.welneria.internal.gui;

import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.welneria.internal.gui.selector.table.TableRow;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.Nls;

/**
 * Dialog that lets the user pick one row of a table. Typing in the filter field shows only the
 * rows whose search columns contain the text. OK is enabled while a row is selected.
 * Subclasses name the columns with getColumns or getColumnDescriptors and the search columns with
 * getFilterColumns or getSearchColumns.
 */
@SuppressWarnings("rawtypes")
public abstract class TableSelectionDialog<R extends TableRow> extends BaseDialog {
    /**
     * Model rows, which the table model reads live, by index.
     */
    private final List<R> rows;
    private final String titleText;
    private final String instructions;
    private final int width;
    private final int height;
    private JTable table;
    private JTextField filterField;
    /**
     * Shared by sorting and applyFilter; its row filter decides which model rows are visible.
     */
    private TableRowSorter<AbstractTableModel> sorter;

    protected TableSelectionDialog(Window owner, List<R> rows, @Nls String title, @Nls String instructions, int width, int height) {
        super(owner);
        this.rows = rows;
        this.titleText = title;
        this.instructions = instructions;
        this.width = width;
        this.height = height;
        initDialog();
    }

    /**
     * The default chain ends in an empty array, which gives a table with no columns, so a subclass
     * overrides one of the two.
     */
    protected ColumnSpecProvider[] getColumns() {
        return getColumnDescriptors();
    }

    protected ColumnSpecProvider[] getColumnDescriptors() {
        return new ColumnSpecProvider[0];
    }

    /**
     * An empty result leaves the filter field out of the panel.
     */
    protected int[] getFilterColumns() {
        return getSearchColumns();
    }

    protected int[] getSearchColumns() {
        return new int[0];
    }

    protected void selectionChanged() {
        updateButtons();
    }

    /**
     * OK is enabled exactly while a row is selected.
     */
    protected void updateButtons() {
        getOkButton().setEnabled(getSelectedElement() != null);
    }

    public R getSelectedElement() {
        int index = table.getSelectedRow();
        // Converts through the sorter because sorting and filtering reorder the view rows: if the
        // filter leaves model rows 2 and 5, view row 1 reads model row 5.
        return index > -1 ? rows.get(table.convertRowIndexToModel(index)) : null;
    }

    public R getSelectedRow() {
        return getSelectedElement();
    }

    public R getSelected() {
        return getSelectedElement();
    }

    /**
     * The table of the rows, built in setupControls.
     */
    protected JTable getTable() {
        return table;
    }

    @Override
    protected String getTitleText() {
        return titleText;
    }

    @Override
    protected int getFrameWidth() {
        return width;
    }

    @Override
    protected int getFrameHeight() {
        return height;
    }

    @Override
    protected void setupControls() {
        super.setupControls();
        ColumnSpecProvider[] columns = getColumns();
        AbstractTableModel model = new AbstractTableModel() {
            @Override
            public int getRowCount() {
                return rows.size();
            }

            @Override
            public int getColumnCount() {
                return columns.length;
            }

            @Override
            public String getColumnName(int column) {
                return columns[column].getColumnSpec().getName();
            }

            @Override
            public Class<?> getColumnClass(int column) {
                return columns[column].getColumnSpec().getType();
            }

            @Override
            public Object getValueAt(int row, int column) {
                // Each provider is cast to Enum, so column providers must be enum constants, and
                // the row is asked for its value for that constant.
                return rows.get(row).getValue((Enum)columns[column]);
            }
        };
        table = new JTable(model);
        // Single selection, which matches getSelectedElement reading only one row.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sorter = new TableRowSorter<>(model);
        table.setRowSorter(sorter);
        for (int i = 0; i < columns.length; i++) {
            ColumnSpec spec = columns[i].getColumnSpec();
            TableColumn column = table.getColumnModel().getColumn(i);
            // The preferred width is scaled from 96 dpi. A max width of zero or less keeps the
            // table's default maximum.
            column.setPreferredWidth(Utils.scale(spec.getWidth()));
            if (spec.getMaxWidth() > 0) {
                column.setMaxWidth(Utils.scale(spec.getMaxWidth()));
            }
            // Without a renderer the column keeps the table's default renderer for its class.
            if (spec.createRenderer() != null) {
                column.setCellRenderer(spec.createRenderer());
            }
        }
        filterField = new JTextField();
        filterField.setName("filterField");
    }

    @Override
    protected JComponent createCenterPanel() {
        // Two layout columns, a label column and a growing one; the instructions and the table
        // span both.
        JPanel panel = new JPanel(new MigLayout("insets 0, fill, wrap 2", "[][grow, fill]", "[][][grow, fill]"));
        panel.add(new JLabel(instructions), "spanx");
        // The filter row is added only when there are columns to search.
        if (getFilterColumns().length > 0) {
            panel.add(new JLabel(Messages.get("filter.label")));
            panel.add(filterField);
        }
        panel.add(new JScrollPane(table), "spanx, grow");
        return panel;
    }

    @Override
    protected void setupEventHandlers() {
        super.setupEventHandlers();
        // Every selection change goes through selectionChanged, which a subclass may override; the
        // default only updates OK.
        table.getSelectionModel().addListSelectionListener(e -> selectionChanged());
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A left double click confirms only when a row is selected.
                if (MouseUtil.isDoubleClick(e) && getSelectedElement() != null) {
                    doOk();
                }
            }
        });
        // All three kinds of edit refilter, so each typed or deleted character updates the visible
        // rows at once.
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                applyFilter();
            }
        });
        // Sets the first state of OK, which is disabled because nothing is selected yet.
        selectionChanged();
    }

    private void applyFilter() {
        String text = filterField.getText();
        // An empty text removes the filter. Otherwise the text is quoted and matched
        // case-insensitively as a substring of the search columns' values, so typing a.b matches
        // A.B but not axb.
        sorter.setRowFilter(text.isEmpty() ? null
                : RowFilter.regexFilter("(?i)" + Pattern.quote(text), getFilterColumns()));
    }

    @Override
    protected void doOk() {
        // Passes on to BaseDialog's doOk only with a row selected, however doOk is reached.
        if (getSelectedElement() != null) {
            super.doOk();
        }
    }
}
