/*
 * Defines a variable text field that stores its hint text as a client property under
 * ComponentFactory.HINT_TEXT_KEY, with an optional column count.
 */
package com.install4j.variables;

import com.welneria.internal.gui.text.VariableTextField;

public class HintTextField extends VariableTextField {
    public HintTextField(String hintText) {
        setHintText(hintText);
    }

    public HintTextField(String hintText, int cols) {
        super(cols);
        setHintText(hintText);
    }

    private void setHintText(String hintText) {
        putClientProperty(ComponentFactory.HINT_TEXT_KEY, hintText);
    }
}
