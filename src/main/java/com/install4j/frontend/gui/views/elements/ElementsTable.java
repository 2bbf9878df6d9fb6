/*
 * Keeps a table of element rows and the subclass's live bean list in the same order, so that row i
 * shows bean i. Every structural change goes through removeElements or the private insert, which
 * change both lists together. Removing rows stores their old positions in the rows, so that
 * insertElements can put them back, and grouping and ungrouping are built from these two steps on
 * the current selection.
 */
package com.install4j.frontend.gui.views.elements;

import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.GroupConfig;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.editor.binding.ViewActivatorProvider;
import com.install4j.frontend.gui.views.forms.EditorContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.ListSelectionModel;

/**
 * View that shows beans of the project; its top-level beans are where a search starts. Its rows
 * are those of getBeanConfigs(), in their order; removing, inserting and grouping rows changes
 * that list too.
 */
public abstract class ElementsTable extends TableSelector<ElementRow> {
    protected ElementsTable() {
        super(null);
    }

    /**
     * The live list of the beans that the rows show.
     */
    public abstract List<BeanConfig> getBeanConfigs();

    public abstract EditorContext getEditorContext();

    @Override
    public ColumnSpecProvider[] getColumnSpecsProviders() {
        return ElementRow.Column.values();
    }

    @Override
    public void initSelector() {
        super.initSelector();
        getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    /**
     * The view that shows the table; the table alone has no view to activate.
     */
    public ViewActivatorProvider getView() {
        return ViewActivator.noop();
    }

    public void selectRow(ElementRow row) {
        setSelectedElement(row);
    }

    public List<ElementRow> getSelectedRows() {
        List<ElementRow> selected = new ArrayList<>();
        for (int index : getTable().getSelectedRows()) {
            selected.add(getRowAt(index));
        }
        return selected;
    }

    /**
     * Removes the rows and their beans. Each row keeps the index it had.
     */
    public void removeElements(List<ElementRow> rows) {
        // All indexes are recorded before anything is removed, so each one is a position in the
        // table as it was; recording them inside the removal loop would give later rows positions
        // already shifted by earlier removals.
        for (ElementRow row : rows) {
            row.setIndex(getRowIndex(row));
        }
        for (ElementRow row : rows) {
            getBeanConfigs().remove(row.getConfig());
            getTableModel().removeRow(row);
        }
    }

    /**
     * Inserts the rows and their beans at the indexes they had when they were removed.
     */
    public void insertElements(List<ElementRow> rows) {
        List<ElementRow> sorted = new ArrayList<>(rows);
        // Inserting in ascending order of the old indexes rebuilds the old layout: with b and d
        // removed from a, b, c, d, e at indexes 1 and 3, the table is a, c, e; b goes in at 1,
        // giving a, b, c, e, and then d at 3, giving a, b, c, d, e.
        sorted.sort(Comparator.comparingInt(ElementRow::getIndex));
        for (ElementRow row : sorted) {
            insert(row, row.getIndex());
        }
        selectRows(rows);
    }

    /**
     * Moves the beans of the selected rows into the group, whose row takes the place of the first
     * of them and is selected.
     */
    public void groupRows(GroupConfig<?> group) {
        List<ElementRow> selected = getSelectedRows();
        // JTable reports selected indexes in ascending order, so this is the topmost selected row;
        // no row above it is removed, so its index is still right for the group row afterwards. An
        // empty selection makes get(0) throw.
        int index = getRowIndex(selected.get(0));
        removeElements(selected);
        List<BeanConfig> children = new ArrayList<>();
        for (ElementRow row : selected) {
            children.add(row.getConfig());
        }
        group.setBeanConfigs(children);
        ElementRow groupRow = new ElementRow(group);
        insert(groupRow, index);
        selectRow(groupRow);
    }

    /**
     * Replaces the selected group by its beans, whose rows are selected.
     */
    public void ungroupRows() {
        ElementRow groupRow = getSelectedRow();
        // The selected row must wrap a GroupConfig, or this cast throws.
        GroupConfig<?> group = (GroupConfig<?>)groupRow.getConfig();
        int index = getRowIndex(groupRow);
        removeElements(List.of(groupRow));
        List<ElementRow> rows = new ArrayList<>();
        for (BeanConfig child : group.getBeanConfigs()) {
            ElementRow row = new ElementRow(child);
            // The children take consecutive positions from the group's old index, in their order
            // within the group.
            insert(row, index + rows.size());
            rows.add(row);
        }
        group.setBeanConfigs(new ArrayList<>());
        selectRows(rows);
    }

    private void insert(ElementRow row, int index) {
        // The bean list and the table model get the same index, which keeps them aligned.
        getBeanConfigs().add(index, row.getConfig());
        addRow(row, index);
    }
}
