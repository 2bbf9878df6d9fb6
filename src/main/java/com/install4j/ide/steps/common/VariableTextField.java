/*
 * Abstract button that opens a confirm dialog for editing its linked field's text in a wrapping
 * area. The subclass's supported variable kinds become client properties on the area, and these
 * tell the TextVariableChooser above it which variables to offer. An optional help text is shown
 * below the area. The project comes from the VariableContext at each click, and only OK copies the
 * area's text back into the field.
 */
package com.install4j.ide.steps.common;

import com.welneria.internal.gui.FileChooserUtil;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.MultilineLabel;
import com.install4j.c.d.b.variablechooser.TextVariableChooser;
import com.install4j.config.variable.VariableKind;
import com.install4j.variables.ComponentFactory;

import java.awt.BorderLayout;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Button beside a one-line field that edits the field's text in a wrapping text area, with a
 * variable chooser for the supported variable kinds.
 */
public abstract class VariableTextField extends JButton {
    private final JTextField textField;
    private final VariableContext variableContext;

    public VariableTextField(JTextField textField, VariableContext variableContext) {
        super(FileChooserUtil.CHOOSE_BUTTON_TEXT);
        this.textField = textField;
        this.variableContext = variableContext;
        setToolTipText("Edit in a text area");
        addActionListener(e -> edit());
        GuiUtil.linkEnabled(this, textField);
    }

    public abstract Set<VariableKind> getSupportedVariableTypes();

    protected String getHelpText() {
        return null;
    }

    private void edit() {
        // 8 rows by 50 columns, starting from the field's current text.
        JTextArea area = new JTextArea(textField.getText(), 8, 50);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        Set<VariableKind> kinds = getSupportedVariableTypes();
        // Each flag is true only when its kind is in the set; for example, {I18N} enables i18n
        // variables alone.
        area.putClientProperty(ComponentFactory.SHOW_INSTALLER_VARIABLES_KEY, kinds.contains(VariableKind.INSTALLER_RUNTIME));
        area.putClientProperty(ComponentFactory.SHOW_LAUNCHER_VARIABLES_KEY, kinds.contains(VariableKind.LAUNCHER_RUNTIME));
        area.putClientProperty(ComponentFactory.SHOW_I18N_VARIABLES_KEY, kinds.contains(VariableKind.I18N));
        area.putClientProperty(ComponentFactory.ENVIRONMENT_VARIABLES_KEY, kinds.contains(VariableKind.RUNTIME_ENVIRONMENT));

        JPanel panel = new JPanel(new BorderLayout(0, 5));
        panel.add(new TextVariableChooser(area, variableContext.getProject()), BorderLayout.NORTH);
        panel.add(new JScrollPane(area), BorderLayout.CENTER);
        // getHelpText is called twice, so an override should return the same text each time.
        if (getHelpText() != null) {
            panel.add(new MultilineLabel(getHelpText()), BorderLayout.SOUTH);
        }
        // Cancelling or closing the dialog leaves the field as it was. On OK each newline becomes
        // a space, so "a\nb" is stored as "a b".
        if (JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this), panel, "Edit", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // The field holds a single line.
            textField.setText(area.getText().replace('\n', ' '));
        }
    }
}
