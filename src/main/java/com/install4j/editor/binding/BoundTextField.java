/*
 * Single-line text field wired to a TextUndoBinder, which reports document edits to the context's
 * undo manager once bind has supplied a value provider and setter. The three constructors differ
 * only in column count and in whether the activator provider is passed in or built from a view
 * item. Each creates the binder after the superclass constructor has run.
 */
package com.install4j.editor.binding;

import com.welneria.internal.gui.view.ViewSelectorItem;

import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public class BoundTextField extends JTextField {
    private TextUndoBinder binder;

    public BoundTextField(ViewActivatorProvider activatorProvider, BindingContext context) {
        initBinder(activatorProvider, context);
    }

    public BoundTextField(ViewSelectorItem viewItem, BindingContext context) {
        ViewActivatorProvider activatorProvider = ViewActivator.providerForViewSelectorItem(viewItem, context);
        initBinder(activatorProvider, context);
    }

    public BoundTextField(int columns, ViewSelectorItem viewItem, BindingContext context) {
        super(columns);
        ViewActivatorProvider activatorProvider = ViewActivator.providerForViewSelectorItem(viewItem, context);
        initBinder(activatorProvider, context);
    }

    private void initBinder(ViewActivatorProvider viewActivatorProvider, BindingContext context) {
        binder = new TextUndoBinder(this, viewActivatorProvider, context);
    }

    public void bind(@NotNull ValueProvider<String> valueProvider, @NotNull ValueSetter<String> setter) {
        binder.bind(valueProvider, setter);
    }

    /**
     * Wraps a plain getter with ValueProvider.ofPrimitive and binds through the same path as the
     * provider overload.
     */
    public void bind(@NotNull ValueGetter<String> getter, @NotNull ValueSetter<String> setter) {
        binder.bind(ValueProvider.ofPrimitive(getter), setter);
    }

    /**
     * Goes straight to the superclass and bypasses the muting in setText, so the resulting
     * document edits reach the binder's listener like typed input.
     */
    public void setTextUntracked(String text) {
        super.setText(text);
    }

    @Override
    public void setText(String text) {
        // Muting covers the whole write, and the finally block unmutes the binder even if the
        // write throws. As a result, programmatic text loads, including the one done by bind,
        // register no undo record.
        binder.setSuppressed(true);
        try {
            super.setText(text);
        } finally {
            binder.setSuppressed(false);
        }
    }

}
