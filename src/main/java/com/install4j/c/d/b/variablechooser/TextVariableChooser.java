/*
 * Variable chooser for Swing text components. createButton places it beside a JTextField, binds
 * the insert key stroke on the field, keeps the button enabled only while the field is both
 * enabled and editable, and wraps the field in a hint overlay when a "hintText" property is
 * present. The text-area constructor skips all of that, passing replaceContents false and showText
 * false. Inserting edits the document at the selection, replacing sets the whole text, and both
 * then reset the enclosing config page.
 */
package com.install4j.c.d.b.variablechooser;

import com.welneria.internal.gui.ComponentSizes;
import com.welneria.internal.gui.FileChooserUtil;
import com.welneria.internal.gui.HintTextOverlay;
import com.welneria.internal.gui.KeyBindings;
import com.welneria.internal.gui.UiUpdates;
import com.install4j.editor.binding.BoundTextField;
import com.install4j.editor.AbstractConfigPage;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class TextVariableChooser extends AbstractVariableChooser<JTextComponent> {
    public static final String NAME_SUFFIX = ".variableChooserButton";
    public static final String BUTTON_CLIENT_PROPERTY = "variableChooserButton";

    /**
     * Convenience method that creates the button and integrates it with the given field
     */
    public static JPanel createButton(JTextField textField, ChooserContext config) {
        return createButton(textField, config, false);
    }

    public static JPanel createButton(JTextField textField, ChooserContext config, boolean replaceContents) {
        // The "replaceAll" flag on the field forces replace mode even when the caller passed
        // false.
        if (hasClientFlag(textField, "replaceAll")) {
            replaceContents = true;
        }
        TextVariableChooser variableChooserButton = new TextVariableChooser(textField, config, replaceContents);
        // Starts enabled only if the field is both enabled and editable.
        variableChooserButton.setEnabled(textField.isEnabled() && textField.isEditable());
        // While the field has focus, the key stroke fires the button's action, so the keyboard
        // behaves like a click.
        KeyBindings.registerAction(WHEN_FOCUSED, variableChooserButton, textField, variableChooserButton::fireActionPerformed, INSERT_KEY_STROKE.getKeyCode(), INSERT_KEY_STROKE.getModifiers());
        textField.addPropertyChangeListener(evt -> {
            String propertyName = evt.getPropertyName();
            if (propertyName.equals("enabled") || propertyName.equals("editable")) {
                // Both properties are checked again, whichever of the two changed.
                variableChooserButton.setEnabled(textField.isEnabled() && textField.isEditable());
            }
        });
        return FileChooserUtil.createChooserPanel(wrapWithHint(textField), variableChooserButton);
    }

    private static JComponent wrapWithHint(JTextField field) {
        String hintText = (String) field.getClientProperty("hintText");
        if (hintText != null) {
            return new HintTextOverlay(hintText, field);
        }
        return field;
    }

    public TextVariableChooser(JTextField component, ChooserContext config, boolean replaceContents) {
        super(component, config, replaceContents, true);

        String componentName = component.getName();
        if (componentName != null) {
            // Only a named field gets these: for a field "installDir" the button becomes
            // "installDir.variableChooserButton", and the field stores a reference back to the
            // button.
            setName(componentName + NAME_SUFFIX);
            component.putClientProperty(BUTTON_CLIENT_PROPERTY, this);
        }

        // Size adjustment is handed to UiUpdates rather than run once here.
        UiUpdates.register(this, TextVariableChooser::adjustButtonSize);
        // Only an explicit FALSE changes focusability or visibility; an unset property keeps the
        // default.
        if (Boolean.FALSE.equals(component.getClientProperty("buttonFocussable"))) {
            setFocusable(false);
        }
        if (Boolean.FALSE.equals(component.getClientProperty("buttonVisible"))) {
            setVisible(false);
        }
    }

    private void adjustButtonSize() {
        final Dimension d = getPreferredSize();
        // Makes the button square at the field's height, so a field 24 pixels high gives a 24 by
        // 24 button that is then fixed to that size.
        d.height = getComponent().getPreferredSize().height;
        d.width = d.height;
        setPreferredSize(d);
        ComponentSizes.fixToPreferred(this);
    }

    public TextVariableChooser(JTextArea area, ChooserContext config) {
        super(area, config, false, false);
    }

    @Override
    protected void insertText(String text) {
        JTextComponent textComponent = getComponent();
        Document document = textComponent.getDocument();
        int start = textComponent.getSelectionStart();
        int end = textComponent.getSelectionEnd();
        try {
            // Removes the selected range first; with no selection start equals end, so nothing is
            // removed. The text then goes in at the caret.
            if (start > -1 && end > -1) {
                document.remove(start, end - start);
            }
            document.insertString(textComponent.getCaretPosition(), text, null);
        } catch (BadLocationException ignored) {
        }
        resetWizardStep();
    }

    @Override
    protected void replaceText(String text) {
        JTextComponent textComponent = getComponent();
        // Bound fields are set through setTextUntracked instead of setText.
        if (textComponent instanceof BoundTextField) {
            ((BoundTextField) textComponent).setTextUntracked(text);
        } else {
            textComponent.setText(text);
        }
        resetWizardStep();
    }

    @Override
    protected String getComponentText() {
        return getComponent().getText();
    }

    private void resetWizardStep() {
        // Resets the enclosing config page, if there is one, after any text change made by this
        // chooser.
        AbstractConfigPage step = (AbstractConfigPage) SwingUtilities.getAncestorOfClass(AbstractConfigPage.class, getComponent());
        if (step != null) {
            step.reset();
        }
    }
}
