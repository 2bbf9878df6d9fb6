/*
 * Text area whose document edits are reported to the undo manager through a TextUndoBinder. Both
 * constructors end in the same binder setup and differ only in whether the view activator provider
 * is passed in or derived from a view item.
 */
package com.install4j.editor.binding;

import com.welneria.internal.gui.view.ViewSelectorItem;

import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;

public class BoundTextArea extends JTextArea {
    private TextUndoBinder binder;

    public BoundTextArea(ViewActivatorProvider activatorProvider, BindingContext context) {
        initBinder(activatorProvider, context);
    }

    public BoundTextArea(ViewSelectorItem viewItem, BindingContext context) {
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
     * Calls the superclass directly and skips the muting done in setText, so the resulting
     * document edits reach the binder's listener just like typed input.
     */
    public void setTextUntracked(String text) {
        super.setText(text);
    }

    @Override
    public void setText(String text) {
        // The binder is muted for the whole write, and the finally block unmutes it even if the
        // write throws.
        binder.setSuppressed(true);
        try {
            super.setText(text);
        } finally {
            binder.setSuppressed(false);
        }
    }
}
