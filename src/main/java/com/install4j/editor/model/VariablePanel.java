/*
 * Builds two input rows, a compiler variable name and a path list separator. Each row has a label,
 * a field wrapped by the component factory, and a hint icon. The getters trim the text, and
 * resetFields restores an empty name and the separator default. validateFields hands each field in
 * turn to the supplied checker.
 */
package com.install4j.editor.model;

import com.welneria.internal.annotations.UiText;
import com.welneria.internal.gui.HintIcon;
import com.welneria.internal.gui.text.VariableTextField;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import com.install4j.variables.ComponentFactory;

public class VariablePanel extends JPanel {
    public static final String VARIABLE_NAME_FIELD_NAME = "variableNameTextField";
    public static final String PATH_SEPARATOR_FIELD_NAME = "pathListSeparatorTextField";

    /**
     * Supplied by the caller. It decides for each field whether it is acceptable.
     */
    private final TextFieldChecker validator;
    private VariableTextField variableNameField;
    private VariableTextField pathSeparatorField;

    public VariablePanel(ComponentFactory componentFactory, TextFieldChecker validator) {
        this.validator = validator;

        variableNameField = new VariableTextField();
        // The client property marks this field for the component factory as a compiler variable
        // name.
        variableNameField.putClientProperty(ComponentFactory.COMPILER_VARIABLE_NAME_KEY, Boolean.TRUE);
        variableNameField.setName(VARIABLE_NAME_FIELD_NAME);

        pathSeparatorField = new VariableTextField();
        pathSeparatorField.setName(PATH_SEPARATOR_FIELD_NAME);

        // The columns are label, growing field and hint icon. wrap starts a new row after every
        // three components.
        setLayout(new MigLayout("wrap, insets 0", "[][grow][]"));
        addRow(componentFactory, "Compiler variable:", variableNameField,
                "The plain variable name without the surrounding <tt>${compiler:...}</tt> syntax");
        addRow(componentFactory, "Path list separator:", pathSeparatorField, "A separator char, like : or ; that separates single JAR files." +
                "<p><tt>${compiler:sys.pathlistSeparator}</tt> contains ; on Windows and : otherwise.</p>" +
                "<p>The separator is interpreted as a regular expression.</p>");
    }

    public void addRow(ComponentFactory componentFactory, String label, VariableTextField field, @UiText String hintText) {
        add(new JLabel(label));
        JComponent component = componentFactory.createComponent(field, true);
        add(component, "growx");
        // The hint icon receives the wrapped component, not the bare field.
        add(new HintIcon(hintText, new JComponent[]{component}));
    }

    public String getVariableName() {
        // Surrounding whitespace is dropped, so " path " yields "path".
        return variableNameField.getText().trim();
    }

    public void setVariableName(String variableName) {
        variableNameField.setText(variableName);
    }

    public String getPathSeparator() {
        return pathSeparatorField.getText().trim();
    }

    public void setPathSeparator(String pathSeparator) {
        pathSeparatorField.setText(pathSeparator);
    }

    public void resetFields() {
        variableNameField.setText("");
        // The default separator is the compiler variable reference itself, not a literal
        // character.
        pathSeparatorField.setText("${compiler:sys.pathlistSeparator}");
    }

    public boolean validateFields() {
        // The && short-circuits: when the name check fails, the separator is not checked.
        return validator.checkTextField(variableNameField, "Please enter a compiler variable name") &&
                validator.checkTextField(pathSeparatorField, "Please enter a path separator");
    }

    /**
     * Implementations return true when the field is acceptable. The second argument is the message
     * text given by validateFields.
     */
    public interface TextFieldChecker {
        boolean checkTextField(JTextField field, String name);
    }

}
