/*
 * Swing table bound to one TableSelector. It asks the selector for its rows to find selection
 * indices and for column specs to find tooltips. While it has no rows, it paints the selector's
 * instructions in grey over the empty area.
 */
package com.welneria.internal.gui.selector.table;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTable;
import javax.swing.UIManager;

/**
 * Table of a table selector. While the table is empty it shows the instructions.
 */
public class SelectorTable<C> extends JTable {
    private final String instructions;
    private final TableSelector<?> selectorPanel;

    public SelectorTable(String instructions, TableSelector<?> selectorPanel) {
        this.instructions = instructions;
        this.selectorPanel = selectorPanel;
        // Stretches the table over the whole viewport, so the text for an empty table is painted
        // where it can be seen and not into a table of zero height.
        setFillsViewportHeight(true);
    }

    public TableSelector<?> getSelectorPanel() {
        return selectorPanel;
    }

    /**
     * Selects the row alone, or clears the selection if the row is null or not shown.
     */
    public void setSelectedRow(TableRow row) {
        int index = selectorPanel.getRows().indexOf(row);
        if (index > -1) {
            setRowSelectionInterval(index, index);
        } else {
            clearSelection();
        }
    }

    public void scrollRowToVisible(int row) {
        if (row > -1) {
            scrollRectToVisible(getCellRect(row, 0, true));
        }
    }

    protected Class<C> getColumnClass() {
        return null;
    }

    @Override
    public String getToolTipText(java.awt.event.MouseEvent event) {
        int column = columnAtPoint(event.getPoint());
        if (column > -1) {
            // Converts the view column to the model index, because column specs are indexed in
            // model order while columns can be dragged into another view order.
            String toolTip = selectorPanel.getColumnSpec(convertColumnIndexToModel(column)).getToolTip();
            if (toolTip != null) {
                return toolTip;
            }
        }
        return super.getToolTipText(event);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getRowCount() == 0 && instructions != null) {
            Insets insets = getInsets();
            g.setColor(UIManager.getColor("Label.disabledForeground"));
            // Drawn after the table's own painting so it lies on top; the baseline sits at the
            // font ascent plus 5 below the top inset, which puts the top of the text 5 pixels
            // inside the corner.
            g.drawString(instructions, insets.left + 5, insets.top + g.getFontMetrics().getAscent() + 5);
        }
    }
}
