/*
 * Text field for values that may contain variables; each constructor sets the column count through
 * DecoratedTextField and the initial text afterwards.
 */
package com.welneria.internal.gui.text;

import com.welneria.internal.gui.DecoratedTextField;

/**
 * Text field for values that may contain ${...} variables; a component factory adds the variable
 * chooser next to it.
 */
public class VariableTextField extends DecoratedTextField {
    public VariableTextField() {
    }

    public VariableTextField(int columns) {
        super(columns);
    }

    public VariableTextField(String text) {
        // Sets the text after DecoratedTextField's no-argument constructor, leaving its default
        // width.
        setText(text);
    }

    public VariableTextField(String text, int columns) {
        super(columns);
        setText(text);
    }
}
