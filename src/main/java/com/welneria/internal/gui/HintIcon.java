/*
 * A '?' label that puts its HTML tooltip on itself and on each given component, so hovering over
 * either one shows the same hint. With no components, only the marker gets the tooltip.
 */
package com.welneria.internal.gui;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.Nls;

/**
 * Marker after input components whose hint text is the tooltip of the marker and of the
 * components.
 */
public class HintIcon extends JLabel {
    public HintIcon(@Nls String hintText, JComponent... components) {
        super("?");
        String toolTip = "<html>" + hintText + "</html>";
        setToolTipText(toolTip);
        for (JComponent component : components) {
            component.setToolTipText(toolTip);
        }
    }
}
