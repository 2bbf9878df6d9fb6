/*
 * Table cell renderer that shows a file path in red when it names a file that does not exist,
 * resolved against the project.
 */
package com.install4j.ide.gui.components;

import com.install4j.gui.ProjectContext;
import com.install4j.launcher2.LauncherFiles;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows the path of a localization file; a file that does not exist is shown in red.
 */
public class I18nCellRenderer extends DefaultTableCellRenderer {
    private final ProjectContext context;

    public I18nCellRenderer(ProjectContext context) {
        this.context = context;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        String path = value == null ? "" : value.toString();
        if (!isSelected) {
            // Empty paths and paths containing "${" are never marked, since a variable reference
            // is not resolved here.
            boolean missing = !path.isEmpty() && !path.contains("${") && !LauncherFiles.resolveFile(path, context.getProject()).exists();
            // The foreground is reset for every unselected cell because the same renderer draws
            // all cells; selected cells keep the colors set by super.
            setForeground(missing ? Color.RED : table.getForeground());
        }
        return this;
    }
}
