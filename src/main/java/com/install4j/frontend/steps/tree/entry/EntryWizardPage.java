/*
 * Builds a wizard page as a bordered panel with a bold subtitle at the top, the subclass's content
 * in the center and four buttons at the bottom, each calling the matching EntryWizard method.
 * Subclasses supply the subtitle and the content and may override readEntry and writeEntry, which
 * the wizard calls on every page change.
 */
package com.install4j.frontend.steps.tree.entry;

import com.install4j.variables.ComponentFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * One page of the entry wizard with its subtitle, content and the Back, Next, Finish and Cancel
 * buttons. Subclasses call initialize at the end of their constructor.
 */
public abstract class EntryWizardPage extends JPanel implements ComponentFactory {
    private final EntryWizard wizard;
    private final String tag;

    protected final int indentGap = 20;
    protected JButton backButton;
    protected JButton nextButton;
    protected JButton finishButton;
    protected JButton cancelButton;

    protected EntryWizardPage(EntryWizard wizard, String tag) {
        super(new BorderLayout());
        this.wizard = wizard;
        this.tag = tag;
    }

    protected void initialize() {
        // The overridable steps run in this order because the buttons must exist before listeners
        // are added and before the button row is laid out, and the content panel comes after them
        // so it can use controls a subclass created in createControls. Calling initialize at the
        // end of the subclass constructor means the subclass's own fields are already set when
        // these methods run.
        createControls();
        addListeners();
        JLabel subtitle = new JLabel(getSubtitle());
        subtitle.setFont(subtitle.getFont().deriveFont(Font.BOLD));
        subtitle.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        add(subtitle, BorderLayout.NORTH);
        add(createContentPanel(), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(backButton);
        buttons.add(nextButton);
        buttons.add(finishButton);
        buttons.add(cancelButton);
        add(buttons, BorderLayout.SOUTH);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    public String getTag() {
        return tag;
    }

    public EntryWizard getWizard() {
        return wizard;
    }

    public Window getOwnerWindow() {
        return SwingUtilities.getWindowAncestor(this);
    }

    public boolean isStartPage() {
        return false;
    }

    public String getPageTitle() {
        return getSubtitle();
    }

    /**
     * Shows the wizard's entry in the controls.
     */
    public void readEntry() {
    }

    /**
     * Writes the controls into the wizard's entry.
     */
    public void writeEntry() {
    }

    public void updateButtons() {
        // Only Next depends on the page; Back and Finish stay enabled on every page.
        nextButton.setEnabled(wizard.hasNextPage(this));
    }

    protected abstract String getSubtitle();

    protected abstract JPanel createContentPanel();

    protected void createControls() {
        backButton = new JButton("< Back");
        nextButton = new JButton("Next >");
        finishButton = new JButton("Finish");
        cancelButton = new JButton("Cancel");
    }

    protected void addListeners() {
        backButton.addActionListener(e -> wizard.back());
        nextButton.addActionListener(e -> wizard.next());
        finishButton.addActionListener(e -> wizard.finish());
        cancelButton.addActionListener(e -> wizard.cancel());
    }

    /**
     * Checks that the field is filled in; otherwise the message is shown and the field focused.
     */
    protected boolean showFieldError(String tag, JTextField field, String message) {
        // Whitespace-only text counts as empty. Returns true when the field is filled, so callers
        // stop on false.
        if (!field.getText().trim().isEmpty()) {
            return true;
        }
        JOptionPane.showMessageDialog(this, message, getPageTitle(), JOptionPane.ERROR_MESSAGE);
        field.requestFocusInWindow();
        return false;
    }

    @Override
    public JComponent createComponent(JTextField textField) {
        // Text fields of the wizard get no chooser button: the field itself is the component.
        return textField;
    }

    @Override
    public JComponent createComponent(JTextField textField, boolean compile) {
        return textField;
    }
}
