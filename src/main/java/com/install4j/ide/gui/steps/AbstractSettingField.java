/*
 * Builds a reusable row for one string setting: an undo-aware text field bound to the setting's
 * getter and setter, with a "..." button beside it. Subclasses supply the chooser behind the
 * button through getValue, and the message shown when the field is left empty. The owner places
 * getComponent in its layout, switches the row on or off with setCustomSelected, and calls reload
 * to show the setting's current value. It calls validate before accepting the step.
 */
package com.install4j.ide.gui.steps;

import com.welneria.internal.gui.view.ViewSelectorItem;
import com.install4j.editor.binding.UndoableBindings;
import com.install4j.editor.binding.UndoableTextField;
import com.install4j.editor.binding.ValueGetter;
import com.install4j.editor.binding.ValueProvider;
import com.install4j.editor.binding.ValueSetter;
import com.install4j.gui.ProjectContext;
import com.install4j.steps.WizardStep;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Text field with a chooser button for a string setting. The chooser button puts the value that
 * getValue() returns into the field; null leaves the field as it is. While the field is enabled,
 * an empty value is invalid.
 */
public abstract class AbstractSettingField {
    private final ProjectContext context;
    private final ValueGetter<String> getter;
    private final UndoableTextField textField;
    private final JButton chooseButton = new JButton("...");
    /**
     * The field's column grows to take the spare width, while the button keeps its preferred size;
     * there are no outer insets.
     */
    private final JPanel component = new JPanel(new MigLayout("insets 0", "[grow, fill][]"));

    protected AbstractSettingField(ProjectContext context, ViewSelectorItem parent, @Nullable String label, String fieldId, @NotNull ValueGetter<String> getter, @NotNull ValueSetter<String> setter) {
        this.context = context;
        this.getter = getter;
        textField = new UndoableTextField(30, parent, context);
        textField.setName(fieldId);
        if (label != null) {
            UndoableBindings.setSubject(label, textField);
        }
        textField.bind(ValueProvider.ofPrimitive(getter), setter);
        chooseButton.addActionListener(e -> {
            String value = getValue();
            if (value != null) {
                textField.setTextDirect(value);
            }
        });
        component.add(textField);
        component.add(chooseButton);
    }

    /**
     * Shows the chooser; the chosen value, or null if nothing was chosen.
     */
    @Nullable
    protected abstract String getValue();

    @NotNull
    protected abstract String getErrorMessage();

    protected ProjectContext getProject() {
        return context;
    }

    public JPanel getComponent() {
        return component;
    }

    public JComponent getLabelComponent() {
        return textField;
    }

    /**
     * Shows the current value of the setting again.
     */
    public void reload() {
        textField.setText(getter.get());
    }

    /**
     * Enables the field only for the custom entry of the selector it belongs to.
     */
    public void setCustomSelected(boolean customSelected) {
        // Disabled rows skip the empty check in validate.
        textField.setEnabled(customSelected);
        chooseButton.setEnabled(customSelected);
    }

    public boolean validate(WizardStep step) {
        // Blank text counts as empty: "  " trims to "" and fails, and the subclass's message is
        // shown at the field.
        if (textField.isEnabled() && textField.getText().trim().isEmpty()) {
            step.showError(getErrorMessage(), textField);
            return false;
        }
        return true;
    }
}
