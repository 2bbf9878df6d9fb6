package com.install4j.c.d.b;

/**
 * How a ValidatingCellEditor shows its text field.
 */
public enum EditorType {
    /**
     * The field as the component factory decorates it, with a chooser button after it.
     */
    DEFAULT
}
