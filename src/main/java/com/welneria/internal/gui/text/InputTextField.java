/*
 * JTextField whose preferred width is computed for 20 columns.
 */
package com.welneria.internal.gui.text;

import javax.swing.JTextField;

/**
 * Text field for values that the user types in, with the framework's default width.
 */
public class InputTextField extends JTextField {
    public InputTextField() {
        super(20);
    }
}
