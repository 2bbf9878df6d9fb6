/*
 * Applies a setting to a component once, and again whenever the component's UI delegate is
 * replaced.
 */
package com.welneria.internal.gui;

import java.util.function.Consumer;

import javax.swing.JComponent;

/**
 * Re-applies settings that a look and feel change would reset.
 */
public class UiUpdates {
    /**
     * Runs the update now and again each time the component's UI is replaced.
     */
    public static <C extends JComponent> void register(C component, Consumer<C> update) {
        update.accept(component);
        // The UI property fires when updateUI installs a new delegate, as on a look and feel
        // switch.
        component.addPropertyChangeListener("UI", e -> update.accept(component));
    }
}
