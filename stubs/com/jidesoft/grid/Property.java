// Stands in for com.jidesoft.grid.Property of the commercial JIDE Grids library.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

/**
 * A named value shown in a row of a property table, with the context that selects its editor.
 */
public class Property {
    private final String name;
    private String description;
    private EditorContext editorContext;
    private Object value;
    private String category = "";
    private String displayName;
    private Class<?> type;
    private boolean editable = true;
    private final List<Object> children = new ArrayList<>();

    public Property(String name, String description, EditorContext editorContext) {
        this.name = name;
        this.description = description;
        this.editorContext = editorContext;
    }

    public Property(String name, String description, Class<?> type) {
        this(name, description, (EditorContext)null);
        this.type = type;
    }

    public Class<?> getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * The shown name; the name until one is set.
     */
    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEditorContext(EditorContext editorContext) {
        this.editorContext = editorContext;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * The child properties themselves, not a copy.
     */
    public List<Object> getChildren() {
        return children;
    }

    public void addChild(Object child) {
        children.add(child);
    }

    public void removeAllChildren() {
        children.clear();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public EditorContext getEditorContext() {
        return editorContext;
    }

    /**
     * In this stub the value lives in a field; in JIDE Grids, Property is abstract and subclasses
     * such as DefaultProperty supply getValue and setValue.
     */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
