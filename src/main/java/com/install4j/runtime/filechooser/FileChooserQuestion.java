/*
 * Wraps a check box with its text and initial state. The chooser places the box in its dialog, and
 * isSelected reads the user's answer afterward.
 */
package com.install4j.runtime.filechooser;

import javax.swing.JCheckBox;

/**
 * A yes/no question asked together with the choice of a file.
 */
public class FileChooserQuestion {
    private final JCheckBox checkBox;

    public FileChooserQuestion(String text, boolean selected) {
        checkBox = new JCheckBox(text, selected);
    }

    JCheckBox getCheckBox() {
        return checkBox;
    }

    public boolean isSelected() {
        return checkBox.isSelected();
    }
}
