/*
 * Moves the focus for a component that is shown and hidden: show requests focus for the component
 * later on the event queue, and hide gives the focus to its parent.
 */
package com.welneria.internal.gui;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Moves the focus into a component when it is shown and back to the previous focus owner when it
 * is hidden.
 */
public class FocusHelper {
    private final Component component;

    public FocusHelper(Component component) {
        this.component = component;
    }

    public void show() {
        // Deferred with invokeLater so the request runs after the pending layout and show steps,
        // when the component can take the focus.
        SwingUtilities.invokeLater(component::requestFocusInWindow);
    }

    public void hide() {
        // Nothing happens when the component has no parent.
        if (component.getParent() != null) {
            component.getParent().requestFocusInWindow();
        }
    }
}
