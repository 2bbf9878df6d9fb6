/*
 * Every variant ends in addWithHelpWidth. It puts the component and a '?' marker into one
 * transparent BorderLayout panel and adds that panel to the target with the caller's constraints.
 * The marker's tooltip holds the help text in an HTML div of scaled fixed width, so long help
 * wraps instead of forming one wide line. The variants differ only in the constraints they pass:
 * those without constraints pass an empty string, and all of them use the default width of 400.
 */
package com.welneria.internal.gui;

import java.awt.BorderLayout;
import java.awt.Cursor;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.jetbrains.annotations.Nls;

/**
 * Adds a component to a MigLayout panel together with a help marker after it; the help text (which
 * may contain HTML) is the marker's tooltip. Text after a '|' in the constraints is ignored.
 */
public class HelpUtil {

    public static void addWithHelp(JComponent component, String constraints, JPanel panel, @Nls String help) {
        addWithHelpWidth(component, constraints, panel, help, 400);
    }

    public static void addWithHelp(JComponent component, JPanel panel, @Nls String help) {
        addWithHelp(component, "", panel, help);
    }

    public static void addWithHelpDefault(JComponent component, JPanel panel, @Nls String help) {
        addWithHelp(component, "", panel, help);
    }

    public static void addWithHelpNoConstraints(JComponent component, JPanel panel, @Nls String help) {
        addWithHelp(component, "", panel, help);
    }

    public static void addCheckBoxWithHelp(JComponent component, String constraints, JPanel panel, @Nls String help) {
        addWithHelp(component, constraints, panel, help);
    }

    public static void addWithHelpConstrained(JComponent component, String constraints, JPanel panel, @Nls String help) {
        addWithHelp(component, constraints, panel, help);
    }

    public static void addWithInlineHelp(JComponent component, String constraints, JPanel panel, @Nls String help) {
        addWithHelp(component, constraints, panel, help);
    }

    /**
     * Like addWithHelp, with the tooltip wrapped at the given width in pixels.
     */
    public static void addWithHelpWidth(JComponent component, String constraints, JPanel panel, @Nls String help, int width) {
        // Only the text before the first '|' reaches the layout. For "span 2|x" the panel gets
        // "span 2", and without a '|' the whole string is used.
        int separator = constraints.indexOf('|');
        JLabel marker = new JLabel("?");
        // Uses the look and feel's link colour when it defines one, and plain blue otherwise.
        marker.setForeground(UIManager.getColor("Component.linkColor") != null ? UIManager.getColor("Component.linkColor") : java.awt.Color.BLUE);
        marker.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The width is scaled before it goes into the CSS, so on a scaled display the tooltip
        // wraps at a proportional width. The help is inserted as HTML as it is.
        marker.setToolTipText("<html><div style=\"width:" + Utils.scale(width) + "px\">" + help + "</div></html>");
        // A scaled horizontal gap of 4 separates the component from the marker. The wrapper is not
        // opaque, so the panel's background shows through.
        JPanel wrapper = new JPanel(new BorderLayout(Utils.scale(4), 0));
        wrapper.setOpaque(false);
        wrapper.add(component, BorderLayout.CENTER);
        wrapper.add(marker, BorderLayout.EAST);
        // The constraints apply to the wrapper, not to the component, so size constraints cover
        // the component and the marker together.
        panel.add(wrapper, separator > -1 ? constraints.substring(0, separator) : constraints);
    }
}
