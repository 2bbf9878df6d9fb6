package com.welneria.internal.gui;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;

/**
 * Helpers for filling panels.
 */
public class PanelUtil {
    /**
     * Adds the component with the MigLayout constraints before the first '|' and shows the
     * description as its tooltip.
     */
    public static void addWithDescription(JComponent component, String constraints, JPanel panel, @Nls String description) {
        int separator = constraints.indexOf('|');
        panel.add(component, separator > -1 ? constraints.substring(0, separator) : constraints);
        component.setToolTipText(description);
    }
}
