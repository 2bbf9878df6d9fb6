/*
 * Value object for script text whose equality, hash code and string form all come from the text.
 */
package com.install4j.api.beans;

/**
 * Value of a bean property that holds the text of a script or expression.
 */
public class ScriptProperty {
    private final String value;

    public ScriptProperty(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // The value must not be null here: equals and hashCode call methods on it directly.
        return o instanceof ScriptProperty other && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
