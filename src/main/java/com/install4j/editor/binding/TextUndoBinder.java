/*
 * Links a text component's document to the undo manager. Every undoable document edit that is not
 * suppressed calls bindText with the bound value provider, setter and component, plus a new
 * activator from the provider.
 */
package com.install4j.editor.binding;

import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;

public class TextUndoBinder {
    private ValueProvider<String> valueRef;
    private ValueSetter<String> setter;
    private boolean suppressed;
    private JTextComponent component;

    public TextUndoBinder(JTextComponent component, ViewActivatorProvider activator, BindingContext context) {
        this.component = component;
        // The listener is attached to the document present at construction. Any edit that reaches
        // it before bind has run throws.
        component.getDocument().addUndoableEditListener(uev -> {
            if (suppressed) {
                return;
            }
            if (valueRef == null || setter == null) {
                throw new RuntimeException("Text component config was not initialized");
            }
            context.getUndoManager().bindText(valueRef, setter, component, activator.createViewActivator());
        });
    }

    public void bind(@NotNull ValueProvider<String> valueRef, @NotNull ValueSetter<String> setter) {
        this.valueRef = valueRef;
        this.setter = setter;
        // valueRef and setter are assigned before this load, so even an unmuted component would
        // not throw here.
        component.setText(valueRef.get(false));
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }
}
