// Stands in for com.jidesoft.grid.Property of the commercial JIDE Grids library.
package com.jidesoft.grid;

/**
 * A named value shown in a row of a property table, with the context that selects its editor.
 */
public class Property {
    private final String name;
    private final String description;
    private final EditorContext editorContext;
    private Object value;

    public Property(String name, String description, EditorContext editorContext) {
        this.name = name;
        this.description = description;
        this.editorContext = editorContext;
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

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
