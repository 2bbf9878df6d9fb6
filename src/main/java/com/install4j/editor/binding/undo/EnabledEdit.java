/*
 * Undo record for switching the enabled state of the rows at the stored indices.
 */
package com.install4j.editor.binding.undo;

import com.welneria.internal.gui.selector.list.ListSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;

import javax.swing.JComponent;

public class EnabledEdit<E> extends IndexedEdit<E> {
    private boolean enabled;

    public EnabledEdit(int[] indices, boolean enabled, ListSelector<E> selector, ViewActivator activator, JComponent component, String messageLabel, BindingContext context) {
        super(indices, selector, activator, component, messageLabel, context);
        this.enabled = enabled;
    }

    @Override
    protected void undoChange() {
        // Undo sets the opposite flag on every stored index. It therefore restores the earlier
        // state only if all of those rows shared one state before the change.
        applyEnabled(!enabled);
    }

    @Override
    protected void redoChange() {
        applyEnabled(enabled);
    }

    private void applyEnabled(boolean enabled) {
        getSelector().changeEnabled(getIndices(), enabled);
    }
}
