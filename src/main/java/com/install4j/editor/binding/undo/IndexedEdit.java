/*
 * Base for list selector edits that act on a fixed set of row indices.
 */
package com.install4j.editor.binding.undo;

import com.welneria.internal.gui.selector.list.ListSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;

import javax.swing.JComponent;

public abstract class IndexedEdit<E> extends SelectorEdit<E> {
    private int[] indices;

    public IndexedEdit(int[] indices, ListSelector<E> selector, ViewActivator activator, JComponent component, String messageLabel, BindingContext context) {
        super(selector, activator, component, messageLabel, context);
        // The array is held as passed, not copied, so any later change the caller makes to it
        // alters what undo and redo touch.
        this.indices = indices;
    }

    protected int[] getIndices() {
        return indices;
    }
}
