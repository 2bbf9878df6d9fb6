/*
 * Renders table cells in one reused styled label. It sets selection-aware colors and a focus
 * border, then leaves the text to customizeStyledLabel, which by default shows the value's string,
 * or nothing for null.
 */
package com.welneria.internal.gui.renderers;

import com.jidesoft.swing.StyledLabel;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Table renderer that shows each cell in a styled label with the table's colors; subclasses set
 * the text in customizeStyledLabel.
 */
public class StyledTableCellRenderer extends StyledLabel implements TableCellRenderer {

    public StyledTableCellRenderer() {
        // Opaque so that the background set for each cell is actually painted.
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        // The focused cell gets the look and feel's focus border; other cells get an empty 1-pixel
        // border.
        setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : BorderFactory.createEmptyBorder(1, 1, 1, 1));
        customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
        return this;
    }

    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setText(value == null ? "" : value.toString());
    }
}
