/*
 * Base for undo records on a list selector. It holds the selector for subclasses and extends the
 * view sync so that, after the inherited sync, the selector is marked as modified.
 */
package com.install4j.editor.binding.undo;

import com.welneria.internal.gui.selector.list.ListSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ConfigUndoableEdit;
import com.install4j.editor.binding.ViewActivator;

import javax.swing.JComponent;

public abstract class SelectorEdit<E> extends ConfigUndoableEdit {
    private ListSelector<E> selector;

    public SelectorEdit(ListSelector<E> selector, ViewActivator activator, JComponent component, String messageLabel, BindingContext context) {
        super(messageLabel, activator, component, context);
        this.selector = selector;
    }

    protected ListSelector<E> getSelector() {
        return selector;
    }

    @Override
    protected void syncView() {
        super.syncView();
        selector.modified();
    }
}
