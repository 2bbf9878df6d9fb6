/*
 * Renders list rows as a padded panel around a JIDE styled label. Each row goes through
 * getListCellRendererComponent for colors, then subclass content, then finishRendering for font
 * and enabled state. applyForeground and applyBackground keep the panel and label colors the same.
 */
package com.welneria.internal.gui.list;

import com.jidesoft.swing.StyledLabel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * List renderer made of a panel with a styled main label. Subclasses add more components to the
 * panel, fill them after calling getListCellRendererComponent and end with finishRendering.
 */
public class LabelCellRenderer extends JPanel implements ElementRenderer {
    private final StyledLabel mainLabel = new StyledLabel();

    public LabelCellRenderer() {
        // The label stays transparent so the panel's background shows behind it.
        mainLabel.setOpaque(false);
        // Marks the label as drawn inside a list renderer, using the shared property key.
        mainLabel.putClientProperty(RendererProperties.IN_LIST_RENDERER, Boolean.TRUE);
        setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
    }

    public StyledLabel getMainLabel() {
        return mainLabel;
    }

    /**
     * Sets the colors of the row: the list's selection colors for a selected row.
     */
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        applyForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        applyBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        // Unselected rows are left transparent, so the list's own background is what shows.
        setOpaque(isSelected);
        return this;
    }

    protected void applyForeground(Color color) {
        setForeground(color);
        mainLabel.setForeground(color);
    }

    protected void applyBackground(Color color) {
        setBackground(color);
        mainLabel.setBackground(color);
    }

    /**
     * Takes the font and enabled state of the list.
     */
    protected void finishRendering(JList list, int index) {
        mainLabel.setFont(list.getFont());
        setEnabled(list.isEnabled());
    }
}
