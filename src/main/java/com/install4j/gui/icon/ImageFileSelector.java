/*
 * Table-backed file selector listing the PNG images for an icon, with ImageFileRow rows and
 * IconColumn columns. Files are added through a PNG chooser, and edits are forwarded to the owning
 * modification listener. Rows are kept in image-width order after loading and after each path
 * edit, and manual reordering is turned off.
 */
package com.install4j.gui.icon;

import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.welneria.internal.gui.selector.table.SelectorTable;
import com.welneria.internal.gui.selector.table.TableRow;
import com.welneria.internal.util.ModificationListener;
import com.install4j.gui.ProjectContext;
import com.install4j.c.d.b.filelist.AbstractFileSelector;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;

public class ImageFileSelector extends AbstractFileSelector {
    private static final int VISIBLE_ROWS = 3;
    private ProjectContext project;
    private ModificationListener owner;

    /**
     * The panel serves both as the dialog parent and as the listener told about changes.
     */
    public ImageFileSelector(ProjectContext project, CustomIconPanel owner) {
        this(project, owner, owner);
    }

    public ImageFileSelector(ProjectContext project, Component fileChooserParent, ModificationListener owner) {
        super(project, new PngFileChooser(fileChooserParent, project));
        this.project = project;
        this.owner = owner;
    }

    /**
     * Rows made here have no config section, so their paths resolve against the project.
     */
    protected ImageFileRow createRow(String name) {
        return new ImageFileRow(name, this);
    }

    @Override
    protected boolean isMultipleFiles() {
        return false;
    }

    @Override
    public ColumnSpecProvider[] getColumnSpecsProviders() {
        return IconColumn.values();
    }

    @Override
    @NotNull
    protected ColumnSpecProvider getKeyColumn() {
        return getPrimaryColumn();
    }

    @NotNull
    protected IconColumn getPrimaryColumn() {
        return IconColumn.FILE;
    }

    @Override
    protected TableRow createElement(String name) {
        return createRow(name);
    }

    public ProjectContext getProject() {
        return project;
    }

    @Override
    public void modified() {
        owner.modified();
    }

    @Override
    protected boolean isReorderSupported() {
        return false;
    }

    /**
     * Height fits the header plus three rows plus the scroll pane's border: a 24-pixel header,
     * 20-pixel rows and 1-pixel borders give 24 + 60 + 2 = 86. Width comes from the header's
     * preferred size.
     */
    @Override
    public Dimension getPreferredSize() {
        SelectorTable table = getTable();
        Dimension preferredSize = table.getTableHeader().getPreferredSize();
        preferredSize.height += table.getRowHeight() * VISIBLE_ROWS;
        JScrollPane scrollPane = getScrollPane();
        Border b = scrollPane.getBorder();
        Insets borderInsets = b.getBorderInsets(scrollPane);
        preferredSize.height += (borderInsets.top + borderInsets.bottom);
        return preferredSize;
    }

    @Override
    public String getItemName(boolean association) {
        return association ? "image files" : "image file";
    }

    @Override
    public void setFiles(File[] files) {
        super.setFiles(files);
        sortElements();
    }

    // Orders the rows by image width, keeping the selection; returns whether the order changed.
    public boolean sortElements() {
        List elements = getRows();
        // Rows compare by width through ImageFileRow.compareTo; the sort is stable, so equal
        // widths keep their relative order.
        Collections.sort(elements);
        if (!elements.equals(getRows())) {
            SelectorTable table = getTable();
            // The selected row object, not its index, is remembered before setRows, so the same
            // row can be reselected at its new position and scrolled into view.
            TableRow selectedRow = getRowAt(table.getSelectedRow());
            setRows(elements);
            if (selectedRow != null) {
                table.setSelectedRow(selectedRow);
                table.scrollRowToVisible(table.getSelectedRow());
            }
            return true;
        } else {
            return false;
        }
    }
}
