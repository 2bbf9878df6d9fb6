/*
 * Undo record for an element appended to a list selector. Undo removes it again by index, and redo
 * adds the stored element back and selects it.
 */
package com.install4j.editor.binding.undo;

import com.welneria.internal.gui.selector.list.ListSelector;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;

import javax.swing.JComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.jetbrains.annotations.NotNull;

public class AddElementEdit<E> extends SelectorEdit<E> {
    private final int addedIndex;
    private E addedElement;

    public AddElementEdit(@NotNull E addedElement, @NotNull ListSelector<E> selector, @NotNull ViewActivator activator, @NotNull JComponent component, @NotNull String messageLabel, @NotNull BindingContext context) {
        super(selector, activator, component, messageLabel, context);
        this.addedElement = addedElement;
        // The element must already be the selector's last entry when this runs; for example, five
        // elements give addedIndex 4.
        this.addedIndex = selector.getElementCount() - 1;
    }

    @Override
    protected void undoChange() throws CannotUndoException {
        ListSelector<E> selector = getSelector();
        selector.removeIndex(addedIndex);
        // Selects the entry before the removed one, which is index 3 in that example. If the added
        // element was the only entry, this passes -1.
        selector.selectIndex(addedIndex - 1, true);
    }

    @Override
    protected void redoChange() throws CannotRedoException {
        ListSelector<E> selector = getSelector();
        selector.addElement(addedElement);
        selector.selectIndex(addedIndex, true);
    }
}
