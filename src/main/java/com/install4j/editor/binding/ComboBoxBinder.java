/*
 * Connects a Swing combo box to a model value so that each user selection becomes an undoable
 * edit. bind stores the getter and setter and shows the current model value, while settingValue
 * keeps that programmatic selection away from the listener. The action listener is installed only
 * when a binding context exists. On each user selection it creates a view activator and hands the
 * model value, the setter and the selected item to the undo manager's bind, which compares the two
 * values and records and applies a change.
 */
package com.install4j.editor.binding;

import javax.swing.JComboBox;

public class ComboBoxBinder<E> {
    private JComboBox<E> comboBox;
    private final ViewActivatorProvider viewActivatorProvider;
    private final BindingContext undoableConfigHandler;
    private ValueProvider<E> valueProvider;
    private ValueSetter<E> setter;
    /** Set while {@link #bind} selects the bound value so the action listener ignores that change. */
    private boolean settingValue;

    public ComboBoxBinder(JComboBox<E> comboBox, ViewActivatorProvider viewActivatorProvider, BindingContext undoableConfigHandler) {
        this.comboBox = comboBox;
        this.viewActivatorProvider = viewActivatorProvider;
        this.undoableConfigHandler = undoableConfigHandler;
        addSelectionListener();
    }

    private void addSelectionListener() {
        // Without a context no listener is added, so selections never reach the model through this
        // binder.
        if (undoableConfigHandler != null) {
            comboBox.addActionListener(e -> {
                if (settingValue) {
                    return;
                }
                // A new activator is created for every event; with no provider it is null.
                ViewActivator viewActivator = viewActivatorProvider == null ? null : viewActivatorProvider.createViewActivator();
                // The binder fails if bind was never called, or if an activator exists but no
                // setter was supplied.
                if (valueProvider == null || viewActivator != null && setter == null) {
                    throw new RuntimeException("Dropdown component config was not initialized");
                }
                // Reaching this point with no setter means no activator was created, so the event
                // is ignored.
                if (setter == null) {
                    return; // shown from a getter only: the page reads the choice when it saves
                }
                undoableConfigHandler.getUndoManager().bind(
                        valueProvider,
                        setter,
                        () -> cast(comboBox.getSelectedItem()),
                        comboBox::setSelectedItem,
                        viewActivator,
                        comboBox,
                        viewActivatorProvider == null ? "Changed drop-down" : UndoableBindings.changedText(comboBox));
            });
        }
    }

    public void bind(ValueGetter<E> getter, ValueSetter<E> setter) {
        bind(ValueProvider.ofPrimitive(getter), setter);
    }

    public void bind(ValueProvider<E> valueProvider, ValueSetter<E> setter) {
        this.valueProvider = valueProvider;
        this.setter = setter;
        settingValue = true;
        try {
            comboBox.setSelectedItem(valueProvider.get(false));
        } finally {
            settingValue = false;
        }
    }

    /**
     * Unchecked cast: the selected item is assumed to be of the element type.
     */
    private E cast(Object o) {
        return (E) o;
    }
}
