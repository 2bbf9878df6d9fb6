/*
 * Holds the settings of one selector table column and sets them through chained calls that each
 * return the same spec, so a column can be declared in one expression. TableSelector and its table
 * read the getters to build the model's names, types and editability, to size each column, to pick
 * its renderer and to show its tooltip. Defaults are an empty title, width 100, String values,
 * read-only, and no tooltip, editor context, maximum width or renderer.
 */
package com.welneria.internal.gui.selector.table;

import com.jidesoft.grid.EditorContext;

import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.Nls;

/**
 * Title, width, value type, editability, tooltip and editor context of a table selector column.
 * The builder methods come in three spellings: withName, name or title, and so on.
 */
public class ColumnSpec {
    private String name = "";
    /**
     * Unscaled width; TableSelector passes it through Utils.scale before it becomes the column's
     * preferred width.
     */
    private int width = 100;
    private Class<?> type = String.class;
    private boolean editable;
    private String toolTip;
    private EditorContext editorContext;
    private int maxWidth;
    private Class<? extends TableCellRenderer> rendererClass;

    public ColumnSpec withName(@Nls String name) {
        this.name = name;
        return this;
    }

    /**
     * title and name delegate to withName, as every short spelling delegates to its with method,
     * so each field is assigned in one place.
     */
    public ColumnSpec title(@Nls String name) {
        return withName(name);
    }

    public ColumnSpec name(@Nls String name) {
        return withName(name);
    }

    public ColumnSpec withWidth(int width) {
        this.width = width;
        return this;
    }

    public ColumnSpec width(int width) {
        return withWidth(width);
    }

    public ColumnSpec withType(Class<?> type) {
        this.type = type;
        return this;
    }

    public ColumnSpec type(Class<?> type) {
        return withType(type);
    }

    public ColumnSpec columnClass(Class<?> type) {
        return withType(type);
    }

    public ColumnSpec withEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    public ColumnSpec editable(boolean editable) {
        return withEditable(editable);
    }

    public ColumnSpec withToolTip(@Nls String toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public ColumnSpec withEditorContext(EditorContext editorContext) {
        this.editorContext = editorContext;
        return this;
    }

    public ColumnSpec context(EditorContext editorContext) {
        return withEditorContext(editorContext);
    }

    public ColumnSpec editorContext(EditorContext editorContext) {
        return withEditorContext(editorContext);
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public Class<?> getType() {
        return type;
    }

    public boolean isEditable() {
        return editable;
    }

    public String getToolTip() {
        return toolTip;
    }

    public EditorContext getEditorContext() {
        return editorContext;
    }

    public ColumnSpec maxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    /**
     * The renderer of the column's cells, created with its no-argument constructor.
     */
    public ColumnSpec rendererClass(Class<? extends TableCellRenderer> rendererClass) {
        this.rendererClass = rendererClass;
        return this;
    }

    /**
     * The unscaled maximum width, or 0 for none.
     */
    public int getMaxWidth() {
        return maxWidth;
    }

    /**
     * A new renderer of the renderer class, or null if the column has none.
     */
    public TableCellRenderer createRenderer() {
        if (rendererClass == null) {
            return null;
        }
        try {
            // Each call builds a fresh renderer, so columns never share one. getConstructor finds
            // only a public no-argument constructor, and a missing or throwing constructor
            // surfaces as IllegalStateException while the table is set up.
            return rendererClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
