/*
 * Builds a form whose only input is an environment variable name, entered in a field wrapped by
 * the dialog's component factory with a hint text below. Input is valid only when the trimmed text
 * is non-empty. Loading, saving and creating sections are left to subclasses.
 */
package com.install4j.editor.model;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.gui.text.VariableTextField;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;

public abstract class EnvironmentVariablePanel extends FormPanel {

    public static final String TEXT_FIELD_NAME = "textField";

    private String hintText;
    private VariableTextField textField;

    protected EnvironmentVariablePanel(String hintText) {
        this.hintText = hintText;
    }

    protected VariableTextField getTextField() {
        return textField;
    }

    @Override
    public void initPanel(@NotNull EntryTypeDialog dialog) {
        textField = new VariableTextField(20);
        textField.setName(TEXT_FIELD_NAME);
        GuiUtil.setupTextField(textField);

        // Two columns with a growing field. The rows are the input row, an unrelated gap, then a
        // growing row for the hint.
        this.setLayout(new MigLayout("insets 0, wrap", "[][grow]", "[]unrel[grow]"));
        add(new JLabel("Environment variable name:"));
        add(dialog.getComponentFactory().createComponent(textField), "growx");
        // spanx places the hint across both columns, and w 100 lets it wrap instead of widening
        // the form.
        add(new MultilineLabel(hintText), "spanx, grow, w 100");
    }

    @Override
    public void clearValue() {
        textField.setText("");
    }

    @Override
    public boolean isInputValid() {
        // Blank or whitespace-only text focuses the field and asks the user to enter an
        // environment variable.
        return validateField(getTextField(), "an environment variable");
    }

}
