/*
 * Text field for a Unix mode with an example hint that depends on whether the target is FILE.
 * isInputValid checks the trimmed text, and markInvalid focuses and selects it and shows an error
 * naming the target.
 */
package com.install4j.ide.gui.components;

import com.install4j.GuiSupport;
import com.install4j.gui.steps.fields.FileModeTarget;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Field for a three-digit octal Unix mode, like 644, with a hint.
 */
public class UnixModeField extends JPanel {
    private final FileModeTarget target;
    private final JTextField modeField = new JTextField(4);
    private final JLabel hintLabel;

    public UnixModeField(FileModeTarget target) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        this.target = target;
        // FILE targets show 644 as the example, every other target 755.
        hintLabel = new JLabel(" (octal, for example " + (target == FileModeTarget.FILE ? "644" : "755") + ")");
        add(modeField);
        add(hintLabel);
    }

    public String getMode() {
        return modeField.getText().trim();
    }

    public void setMode(String mode) {
        modeField.setText(mode);
    }

    public boolean isInputValid() {
        // Exactly three digits from 0 to 7 after trimming: " 755 " passes, while "0644" and "rwx"
        // fail.
        return getMode().matches("[0-7]{3}");
    }

    /**
     * Focuses the field and tells the user what a valid mode looks like.
     */
    public void markInvalid() {
        modeField.requestFocusInWindow();
        modeField.selectAll();
        GuiSupport.showMessage(this, "Invalid mode", "The Unix " + target + " mode must have three octal digits.", JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The field and hint are switched too, since disabling the panel leaves its children
        // enabled.
        modeField.setEnabled(enabled);
        hintLabel.setEnabled(enabled);
    }
}
