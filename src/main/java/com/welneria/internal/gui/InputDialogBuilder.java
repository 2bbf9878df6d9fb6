/*
 * Collects a title, label, initial value and validator through chained setters. show then builds a
 * BaseDialog subclass that reads those fields. show needs setVisible to return only after the
 * dialog has closed. It then disposes the dialog and reads the cancel state and the text from the
 * object, which is still reachable.
 */
package com.welneria.internal.gui;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.Nls;

/**
 * Builds and shows a dialog that asks for one line of text. show returns the text, or null if the
 * dialog was canceled. A validator that returns false keeps the dialog open.
 */
public class InputDialogBuilder {
    /**
     * Receives the current text and the dialog, so it can show its own message over the dialog
     * before it returns false.
     */
    public interface Validator {
        boolean isValid(String value, Window dialog);
    }

    private final Window owner;
    /**
     * Empty defaults let show run when none of the setters was called. A null validator accepts
     * any text.
     */
    private String title = "";
    private String label = "";
    private String initialValue = "";
    private Validator validator;

    public InputDialogBuilder(Window owner) {
        this.owner = owner;
    }

    public InputDialogBuilder title(@Nls String title) {
        this.title = title;
        return this;
    }

    public InputDialogBuilder label(@Nls String label) {
        this.label = label;
        return this;
    }

    public InputDialogBuilder initialValue(String initialValue) {
        this.initialValue = initialValue;
        return this;
    }

    public InputDialogBuilder validator(Validator validator) {
        this.validator = validator;
        return this;
    }

    public String show() {
        // Each call builds a new dialog, so a builder can be shown again and starts from the
        // initial value every time.
        InputDialog dialog = new InputDialog();
        dialog.setVisible(true);
        dialog.dispose();
        // The field is still readable after dispose. Canceling gives null, while OK on an empty
        // field gives an empty string.
        return dialog.isCanceled() ? null : dialog.textField.getText();
    }

    private class InputDialog extends BaseDialog {
        private JTextField textField;

        InputDialog() {
            super(owner);
            // The overrides below read textField, which only setupControls creates, so they rely
            // on setupControls running before createCenterPanel.
            initDialog();
        }

        @Override
        protected String getTitleText() {
            return title;
        }

        @Override
        protected void setupControls() {
            super.setupControls();
            textField = new JTextField(initialValue, 30);
            textField.setName("inputField");
        }

        @Override
        protected JComponent createCenterPanel() {
            // The label column keeps its preferred width and the field column grows to take the
            // rest; insets 0 leaves the outer spacing to the dialog.
            JPanel panel = new JPanel(new MigLayout("insets 0, fillx", "[][grow, fill]"));
            panel.add(new JLabel(label));
            panel.add(textField);
            return panel;
        }

        @Override
        protected int getFrameWidth() {
            return 450;
        }

        @Override
        protected int getFrameHeight() {
            return -1;
        }

        @Override
        protected void doOk() {
            // A validator that rejects the text returns before super.doOk, so the dialog stays
            // open with the text unchanged for another try.
            if (validator == null || validator.isValid(textField.getText(), this)) {
                super.doOk();
            }
        }
    }
}
