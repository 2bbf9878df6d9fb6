/*
 * Creates plain panels with a titled border, optionally with a tooltip.
 */
package com.welneria.internal.gui;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Panels framed by a titled border.
 */
public class TitledPanels {
    public static JPanel create(String title) {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder(title));
        return panel;
    }

    /**
     * A titled panel whose HTML description is shown as its tooltip.
     */
    public static JPanel createWithDescription(String title, String description) {
        JPanel panel = create(title);
        // Wrapping the description in html tags makes Swing render the tooltip as HTML, so the
        // description should not carry an outer html element of its own.
        panel.setToolTipText("<html>" + description + "</html>");
        return panel;
    }
}
