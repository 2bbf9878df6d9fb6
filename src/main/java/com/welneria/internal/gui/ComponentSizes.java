/*
 * Pins a component's size to its preferred size at call time, which stays fixed even if the
 * content later changes.
 */
package com.welneria.internal.gui;

import javax.swing.JComponent;

public class ComponentSizes {
    /**
     * Makes the preferred size also the minimum and maximum size.
     */
    public static void fixToPreferred(JComponent component) {
        component.setMinimumSize(component.getPreferredSize());
        component.setMaximumSize(component.getPreferredSize());
    }
}
