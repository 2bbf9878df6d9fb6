/*
 * Measures the preferred height of a one-letter button under the current look and feel.
 */
package com.welneria.internal.gui;

import javax.swing.JButton;

public class ButtonMetrics {
    public static int getButtonHeight() {
        return new JButton("X").getPreferredSize().height;
    }
}
