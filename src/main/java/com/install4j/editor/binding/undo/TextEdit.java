/*
 * Title edit record that swaps an element's title between the old title given at construction and
 * the title found when undo runs. The selector is repainted after each swap.
 */
package com.install4j.editor.binding.undo;

import com.welneria.internal.gui.selector.list.ListSelector;
import com.welneria.internal.util.TitledElement;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.ViewActivator;

import javax.swing.JComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.jetbrains.annotations.NotNull;

/**
 * Undoable change of the title of an element in a list selector.
 */
public class TextEdit<E extends TitledElement> extends SelectorEdit<E> {
    private E element;
    private String undoTitle;
    private String redoTitle;

    public TextEdit(@NotNull E element, @NotNull String oldTitle, @NotNull ListSelector<E> selector,
                    @NotNull ViewActivator activator, @NotNull JComponent component, @NotNull String messageLabel, @NotNull BindingContext context) {
        super(selector, activator, component, messageLabel, context);
        this.element = element;
        // Only the old title is known at construction; the new title is read from the element on
        // the first undo.
        undoTitle = oldTitle;
    }

    @Override
    protected void undoChange() throws CannotUndoException {
        // Captures the current title before restoring the old one, so redo writes back whatever
        // the element held at undo time. redoTitle stays null until the first undo.
        redoTitle = element.getTitle();
        applyText(undoTitle);
    }

    @Override
    protected void redoChange() throws CannotRedoException {
        applyText(redoTitle);
    }

    private void applyText(String text) {
        element.setTitle(text);
        getSelector().repaint();
    }
}
