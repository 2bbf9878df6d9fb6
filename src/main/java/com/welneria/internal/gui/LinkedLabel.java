/*
 * Wraps the text in html tags so it renders as HTML, labels the first given component, and passes
 * mouse clicks on to that component.
 */
package com.welneria.internal.gui;

import com.welneria.internal.annotations.Html;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * An HTML label that describes components: it labels the first of them, and a click on it clicks
 * that component if it is an enabled button.
 */
public class LinkedLabel extends JLabel {

    public LinkedLabel(@Html String text, JComponent[] components) {
        super("<html>" + text + "</html>");
        // Only the first component is used, and an empty array throws
        // ArrayIndexOutOfBoundsException here.
        setLabelFor(components[0]);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A disabled button ignores the click, and components that are not buttons are
                // never clicked; for those the label only names them.
                if (components[0] instanceof AbstractButton button && button.isEnabled()) {
                    button.doClick();
                }
            }
        });
    }
}
