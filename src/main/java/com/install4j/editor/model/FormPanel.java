/*
 * Sets the contract between EntryTypeDialog and each type's form. The dialog calls initPanel once
 * and clearValue before a new entry. It uses loadValue and saveValue around an edit, createConfig
 * for a new section, and isInputValid on OK. validateText is the shared check that rejects blank
 * input.
 */
package com.install4j.editor.model;

import com.install4j.launcher.AlertDialogs;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;

public abstract class FormPanel extends JPanel {

    public abstract void loadValue(@NotNull ConfigSection configSection);

    public abstract void saveValue(@NotNull ConfigSection configSection);

    public abstract ConfigSection createConfig(@NotNull ProjectFile baseConfig);

    public abstract void initPanel(@NotNull EntryTypeDialog dialog);

    public abstract void clearValue();

    public abstract boolean isInputValid();

    protected boolean validateField(JTextField texField, String name) {
        return validateText(texField.getText(), texField, name);
    }

    /**
     * Whitespace-only text counts as empty. For example, "  " moves focus to the component, shows
     * "Please enter " plus the name, and returns false.
     */
    protected boolean validateText(String text, JComponent component, String name) {
        if (text.trim().isEmpty()) {
            component.requestFocus();
            AlertDialogs.showInfo(this, "Please enter " + name + ".", null, 2);
            return false;
        }
        return true;
    }

}
