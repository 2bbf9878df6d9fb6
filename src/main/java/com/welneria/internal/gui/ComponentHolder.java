/*
 * Lets a panel get the component to show from an object without knowing its type.
 */
package com.welneria.internal.gui;

import javax.swing.JComponent;

/**
 * Object that owns a component shown in a panel.
 */
public interface ComponentHolder {
    JComponent getComponent();
}
