/*
 * Wraps a Swing combo box so callers read and set the selected entry as T and subscribe to
 * selection changes, all through the inherited item methods.
 */
package com.welneria.internal.gui;

import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Combo box with typed access to the selected value.
 */
public class ValueComboBox<T> extends JComboBox<T> {
    public ValueComboBox(T[] values) {
        super(values);
    }

    @SuppressWarnings("unchecked")
    public T getSelectedValue() {
        // The cast is unchecked and holds while the box contains only T values.
        return (T)getSelectedItem();
    }

    public void setSelectedValue(T value) {
        setSelectedItem(value);
    }

    /**
     * The listener hears when another value is selected.
     */
    public void addSelectionListener(ActionListener listener) {
        addActionListener(listener);
    }
}
