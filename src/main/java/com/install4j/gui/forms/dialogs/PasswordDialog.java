/*
 * Configures a modal input dialog through chained setters and then runs it with askPassword.
 * askPassword shows a text or password field until the validator accepts the entry or the user
 * cancels. Each setter returns the same instance, so the settings add up, and they must all be
 * made before askPassword builds the panel. The validator receives the owner window, so any
 * message it shows can sit over the same window as the dialog.
 */
package com.install4j.gui.forms.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for a text or password. The dialog is shown again until the validator accepts the value.
 */
public class PasswordDialog {
    public interface Validator {
        boolean validate(String value, Component parent);
    }

    private final Window owner;
    private String message = "";
    private String defaultValue;
    private String title;
    private boolean passwordField;
    /**
     * Accepts any value by default, so without setValidator the first OK returns the entry.
     */
    private Validator validator = (value, parent) -> true;

    public PasswordDialog(Window owner) {
        this.owner = owner;
    }

    public PasswordDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public PasswordDialog setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public PasswordDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public PasswordDialog setPasswordField(boolean passwordField) {
        this.passwordField = passwordField;
        return this;
    }

    public PasswordDialog setValidator(Validator validator) {
        this.validator = validator;
        return this;
    }

    /**
     * The entered value, or null if the dialog was cancelled. A password field starts empty: its
     * default value is the error of the previous attempt, shown below the message.
     */
    public String askPassword() {
        // The panel and field are built once and reused on every round, so a rejected entry stays
        // in the field when the dialog appears again.
        JTextField field = passwordField ? new JPasswordField(30) : new JTextField(defaultValue, 30);
        JPanel panel = new JPanel(new BorderLayout(0, 5));
        panel.add(new JLabel(message), BorderLayout.NORTH);
        panel.add(field, BorderLayout.CENTER);
        if (passwordField && defaultValue != null) {
            JLabel error = new JLabel(defaultValue);
            error.setForeground(Color.RED.darker());
            panel.add(error, BorderLayout.SOUTH);
        }
        // Repeats until OK is pressed with a value the validator accepts.
        while (true) {
            int result = JOptionPane.showConfirmDialog(owner, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            // Any result other than OK counts as cancel, including closing the window.
            if (result != JOptionPane.OK_OPTION) {
                return null;
            }
            String value = field.getText();
            if (validator.validate(value, owner)) {
                return value;
            }
        }
    }
}
