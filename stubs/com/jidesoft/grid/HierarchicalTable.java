/*
 * Keeps the child component of each expanded row in a map sorted by row: the component factory
 * creates it on expanding and gets it back on collapsing. updateRowHeights sets each row to the
 * largest of the base height, the first column's rendered height (with auto-resizing) and its
 * child's preferred height. doLayout then lays each child over its row at full table width. Any
 * model event other than an update of bounded rows destroys every child first.
 */
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;

/**
 * Stand-in for the commercial JIDE hierarchical table, on a plain JTable. An expanded row shows
 * the child component that the component factory creates for it; the child covers the row, which
 * grows to the child's preferred height. Inserting or removing rows collapses all rows.
 */
public class HierarchicalTable extends JTable {
    private Map<Integer, Component> children;
    private HierarchicalTableComponentFactory componentFactory;
    private boolean singleExpansion;
    private boolean rowAutoResizes;
    private int hierarchicalColumn;

    public void setHierarchicalColumn(int hierarchicalColumn) {
        this.hierarchicalColumn = hierarchicalColumn;
    }

    public void setSingleExpansion(boolean singleExpansion) {
        this.singleExpansion = singleExpansion;
    }

    public void setRowAutoResizes(boolean rowAutoResizes) {
        this.rowAutoResizes = rowAutoResizes;
    }

    public void setComponentFactory(HierarchicalTableComponentFactory componentFactory) {
        this.componentFactory = componentFactory;
    }

    private Map<Integer, Component> children() {
        if (children == null) {
            children = new TreeMap<>();
        }
        return children;
    }

    public boolean isExpanded(int row) {
        return children().containsKey(row);
    }

    public void expandRow(int row) {
        if (row < 0 || row >= getRowCount() || isExpanded(row) || componentFactory == null) {
            return;
        }
        HierarchicalTableModel model = (HierarchicalTableModel)getModel();
        if (!model.hasChild(row) || !model.isExpandable(row)) {
            return;
        }
        if (singleExpansion) {
            for (Integer expanded : new ArrayList<>(children().keySet())) {
                collapseRow(expanded);
            }
        }
        Component child = componentFactory.createChildComponent(this, model.getChildValueAt(row), row);
        if (child != null) {
            children().put(row, child);
            add(child);
            updateRowHeights();
        }
    }

    public void collapseRow(int row) {
        Component child = children().remove(row);
        if (child != null) {
            componentFactory.destroyChildComponent(this, child, row);
            remove(child);
            updateRowHeights();
        }
    }

    public void collapseAllRows() {
        for (Integer row : new ArrayList<>(children().keySet())) {
            collapseRow(row);
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        boolean structural = e.getType() != TableModelEvent.UPDATE || e.getLastRow() == Integer.MAX_VALUE;
        if (children != null && structural) {
            for (Map.Entry<Integer, Component> entry : new ArrayList<>(children.entrySet())) {
                children.remove(entry.getKey());
                componentFactory.destroyChildComponent(this, entry.getValue(), entry.getKey());
                remove(entry.getValue());
            }
        }
        super.tableChanged(e);
        if (children != null) {
            updateRowHeights();
        }
    }

    private void updateRowHeights() {
        int base = getRowHeight();
        for (int row = 0; row < getRowCount(); row++) {
            int height = base;
            if (rowAutoResizes && getColumnCount() > 0) {
                TableCellRenderer renderer = getCellRenderer(row, 0);
                Component c = prepareRenderer(renderer, row, 0);
                height = Math.max(height, c.getPreferredSize().height);
            }
            Component child = children().get(row);
            if (child != null) {
                height = Math.max(height, child.getPreferredSize().height);
            }
            if (getRowHeight(row) != height) {
                setRowHeight(row, height);
            }
        }
        revalidate();
        repaint();
    }

    /**
     * Repaints the row and fits its height to its content.
     */
    public void refreshRow(int row) {
        updateRowHeights();
        repaint(getCellRect(row, 0, true).union(getCellRect(row, getColumnCount() - 1, true)));
    }

    @Override
    public void doLayout() {
        super.doLayout();
        for (Map.Entry<Integer, Component> entry : children().entrySet()) {
            Rectangle rect = getCellRect(entry.getKey(), 0, true);
            rect.width = getWidth();
            entry.getValue().setBounds(rect);
        }
    }
}
