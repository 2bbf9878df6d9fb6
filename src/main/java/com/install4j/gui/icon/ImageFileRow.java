/*
 * One row of the image table. It holds a PNG path as its text, reads the image to show width x
 * height in the size column, and orders rows by image width. The text is resolved through project
 * variables, then against the project or the given config section, before reading. Editing the
 * path re-reads the size and asks the owning selector to re-sort.
 */
package com.install4j.gui.icon;

import com.welneria.internal.gui.selector.table.TextRow;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.VariableResolver;
import com.install4j.launcher2.LauncherFiles;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;

public class ImageFileRow extends TextRow implements Comparable {
    private ConfigSection imageSource;
    private String dimensions = "";
    /**
     * Pixel width of the last image read successfully; used only for ordering.
     */
    private int width = 0;

    public ImageFileRow(String fileName, ImageFileSelector tableModel) {
        this(fileName, tableModel, null);
    }

    public ImageFileRow(String fileName, ImageFileSelector tableModel, ConfigSection imageSource) {
        super(fileName, tableModel);
        this.imageSource = imageSource;
        loadDimensions();
    }

    /**
     * Subtracts widths, so a 16-wide row sorts before a 48-wide one, and equal widths compare as
     * 0.
     */
    public int compareByWidth(@NotNull ImageFileRow o) {
        return width - o.width;
    }

    protected Object getCellValue(IconColumn column) {
        Object cellValue;
        if (column == IconColumn.SIZE) {
            cellValue = dimensions;
        } else {
            cellValue = super.getValueAt(column);
        }
        return cellValue;
    }

    protected void setCellValue(Object value, IconColumn column) {
        super.setValueAt(value, column);
        if (column == IconColumn.FILE) {
            loadDimensions();
            ImageFileSelector tableModel = getOwnerSelector();
            // When sorting did not reorder, no rows were reinstalled, so this row's size cell is
            // refreshed explicitly, with the SIZE ordinal as column index.
            if (!tableModel.sortElements()) {
                tableModel.getTableModel().fireTableCellUpdated(tableModel.getRowIndex(this), IconColumn.SIZE.ordinal());
            }
        }
    }

    /**
     * A path that resolves to blank clears the size, and a readable 32x48 image gives "32x48" with
     * width 32. Any exception yields "unknown", including a file ImageIO cannot decode, where read
     * returns null.
     */
    private void loadDimensions() {
        try {
            String value = getImageSource().resolveValue(getText());
            if (value.trim().isEmpty()) {
                dimensions = "";
            } else {
                BufferedImage bufferedImage = ImageIO.read(LauncherFiles.resolveFile(value, imageSource == null ? getOwnerSelector().getProject().getProject() : imageSource));
                StringBuilder dimensionsBuilder = new StringBuilder();
                width = bufferedImage.getWidth();
                dimensionsBuilder.append(bufferedImage.getWidth());
                dimensionsBuilder.append("x");
                dimensionsBuilder.append(bufferedImage.getHeight());
                dimensions = dimensionsBuilder.toString();
            }
        } catch (Exception e) {
            dimensions = "unknown";
        }
    }

    private VariableResolver getImageSource() {
        ImageFileSelector tableModel = getOwnerSelector();
        if (tableModel != null) {
            return tableModel.getProject().getProject().getProjectOptions();
        } else {
            return imageSource.getConfig().getProjectOptions();
        }
    }

    private ImageFileSelector getOwnerSelector() {
        return (ImageFileSelector) getSelector();
    }

    @Override
    protected Class<IconColumn> getColumnClass() {
        return IconColumn.class;
    }

    @Override
    protected void setValueAt(Object value, Enum attribute) {
        setCellValue(value, (IconColumn) attribute);
    }

    @Override
    protected Object getValueAt(Enum attribute) {
        return getCellValue((IconColumn) attribute);
    }

    @Override
    public int compareTo(@NotNull Object o) {
        return compareByWidth((ImageFileRow) o);
    }
}
