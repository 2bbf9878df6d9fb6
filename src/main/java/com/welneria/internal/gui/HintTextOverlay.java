/*
 * Wraps the text field in a JLayer whose UI paints the hint on top after the field has painted
 * itself. Callers add this panel to the form in place of the field. The focus listener repaints
 * the panel whenever the field gains or loses the focus, so the hint appears or disappears
 * straight away.
 */
package com.welneria.internal.gui;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.plaf.LayerUI;

/**
 * Shows a hint in an empty text field that does not have the focus.
 */
public class HintTextOverlay extends JPanel {
    public HintTextOverlay(String hintText, JTextField field) {
        super(new BorderLayout());
        add(new JLayer<>(field, new LayerUI<>() {
            @Override
            public void paint(Graphics g, JComponent c) {
                super.paint(g, c);
                if (field.getText().isEmpty() && !field.isFocusOwner()) {
                    // A copy of the graphics keeps the colour and font changes away from later
                    // painting; the copy is disposed below.
                    Graphics2D g2 = (Graphics2D)g.create();
                    g2.setColor(UIManager.getColor("Label.disabledForeground"));
                    g2.setFont(field.getFont());
                    Insets insets = field.getInsets();
                    // Drawn at the left inset and one ascent below the top inset, so the hint's
                    // baseline sits where the first line of typed text would.
                    g2.drawString(hintText, insets.left, insets.top + g2.getFontMetrics().getAscent());
                    g2.dispose();
                }
            }
        }));
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
    }
}
