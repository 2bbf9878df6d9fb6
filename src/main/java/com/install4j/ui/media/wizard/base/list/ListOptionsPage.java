/*
 * Shows a table with a check column and a name column for the items a subclass supplies, and keeps
 * the checks in step with the subclass's live id list. loadSettings takes a fresh snapshot of the
 * available items and adds one row per item, checked when its id is already selected. saveSettings
 * walks the same snapshot by row index and rewrites the id list from the checks. The table model
 * must exist before createPanel runs, and loadSettings must run before saveSettings so that rows
 * and items line up.
 */
package com.install4j.ui.media.wizard.base.list;

import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.text.HtmlUtil;
import com.install4j.config.ConfigItem;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.steps.media.OptionsPage;
import com.install4j.report.TableWriter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Page with a table of items that can be checked. The ids of the checked items are kept in the
 * list returned by getSelectedIds, in the order of the available items.
 */
public abstract class ListOptionsPage<T extends ConfigItem> extends OptionsPage {
    private DefaultTableModel tableModel;
    /**
     * Snapshot of the available items from the last loadSettings; row i of the table shows
     * items.get(i).
     */
    private List<T> items = new ArrayList<>();

    protected ListOptionsPage(InstallerFrame frame, String pageId) {
        super(frame, pageId);
        init();
    }

    protected abstract List<T> getAvailableItems();

    /**
     * The live list of checked ids of the edited media set.
     */
    protected abstract List<String> getSelectedIds();

    protected abstract String getListDescription();

    protected abstract String getCheckColumnName();

    @Override
    protected void createComponents() {
        super.createComponents();
        tableModel = new DefaultTableModel(new Object[] {getCheckColumnName(), "Name"}, 0) {
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // Boolean makes JTable render and edit column 0 as check boxes, while the name
                // column stays plain text.
                return columnIndex == 0 ? Boolean.class : String.class;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 0;
            }
        };
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[][grow, fill]"));
        panel.add(new MultilineLabel(getListDescription()), "wrap para");
        JTable table = new JTable(tableModel);
        table.getColumnModel().getColumn(0).setMaxWidth(150);
        panel.add(new JScrollPane(table), "grow");
        return panel;
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        items = getAvailableItems();
        List<String> selectedIds = getSelectedIds();
        // Clearing the rows first keeps a second load from appending duplicate rows.
        tableModel.setRowCount(0);
        for (T item : items) {
            tableModel.addRow(new Object[] {selectedIds.contains(item.getId()), item.toString()});
        }
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        List<String> selectedIds = getSelectedIds();
        // The list is emptied and refilled, so ids that are not among the available items are
        // dropped and the order follows the rows. Example: with items A, B, C and C then B
        // checked, the result is [B, C].
        selectedIds.clear();
        for (int i = 0; i < items.size(); i++) {
            if (Boolean.TRUE.equals(tableModel.getValueAt(i, 0))) {
                selectedIds.add(items.get(i).getId());
            }
        }
    }

    @Override
    public void writeSummary(PrintWriter writer, InstallerConfigBase config) {
        List<String> names = new ArrayList<>();
        List<String> selectedIds = getSelectedIds();
        // Reads the items and ids anew rather than the table, so the summary shows the stored
        // selection and not unsaved checks.
        for (T item : getAvailableItems()) {
            if (selectedIds.contains(item.getId())) {
                names.add(HtmlUtil.escape(item.toString()));
            }
        }
        // Writes a single row holding the check column's name and the comma-joined escaped names,
        // or "-" when nothing is selected.
        TableWriter.writeTable(writer, new String[][] {{getCheckColumnName(), names.isEmpty() ? "-" : String.join(", ", names)}});
    }
}
