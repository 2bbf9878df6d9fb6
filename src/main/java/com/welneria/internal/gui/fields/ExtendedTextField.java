/*
 * Text field that applies GuiUtil.configureTextField to itself at construction; the no-argument
 * constructor starts with empty text.
 */
package com.welneria.internal.gui.fields;

import com.welneria.internal.gui.GuiUtil;

import javax.swing.JTextField;

/**
 * Text field that selects its whole text when it gets the focus.
 */
public class ExtendedTextField extends JTextField {

    public ExtendedTextField() {
        this("");
    }

    public ExtendedTextField(String text) {
        super(text);
        GuiUtil.configureTextField(this);
    }
}
