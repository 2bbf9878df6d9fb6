package com.jidesoft.grid;

/**
 * Stand-in for the commercial JIDE editor context: a name that selects a cell editor or renderer.
 */
public class EditorContext {
    private final String name;

    public EditorContext(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EditorContext other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
