/*
 * A base dialog for editing Java code in a monospaced text area, with a side panel beside it and a
 * Check button below it. Subclasses supply the HTML description and the compile step. The controls
 * are created in setupControls and must exist before createCenterPanel, configureEditor or the
 * text accessors are used. Check passes the current text to compile and reports either success or
 * the exception message in a message box.
 */
package com.install4j.gui.steps.installer.code;

import com.install4j.gui.ProjectContext;
import com.install4j.gui.steps.installer.scripts.panels.NameSetPanel;
import com.welneria.codeeditor.compiler.CompilationException;
import com.welneria.internal.gui.BaseDialog;

import java.awt.Font;
import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog for editing a piece of Java code: a description above the code, a side panel and a
 * button that compiles the code to check it.
 */
public abstract class AbstractCodeDialog extends BaseDialog {
    private final ProjectContext projectContext;
    private JTextArea editor;
    /**
     * The side panel sits in the fixed 200-pixel column to the right of the editor.
     */
    private NameSetPanel sidePanel;
    private JButton checkButton;

    protected AbstractCodeDialog(Window owner, ProjectContext projectContext) {
        super(owner);
        this.projectContext = projectContext;
    }

    /**
     * Places the dialog over its owner.
     */
    protected void initOwner(Window owner) {
        setLocationRelativeTo(owner);
    }

    public ProjectContext getProjectContext() {
        return projectContext;
    }

    @Override
    protected String getTitleText() {
        return "Edit Code";
    }

    @Override
    protected void setupControls() {
        super.setupControls();
        editor = new JTextArea();
        // Keeps the text area's default font size and changes only the family to monospaced.
        editor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, editor.getFont().getSize()));
        editor.setTabSize(4);
        sidePanel = new NameSetPanel();
        checkButton = new JButton("Check");
        checkButton.addActionListener(e -> check());
    }

    /**
     * Starts the editor with the text.
     */
    protected void configureEditor(String text) {
        // Protected and not final, so a subclass can add editor setup around the text.
        setSourceText(text);
    }

    protected JComponent getSidePanel() {
        return sidePanel;
    }

    /**
     * Adds the HTML description shown above the code; names it mentions may be added to list.
     */
    protected abstract void appendDescription(List<String> list, StringBuilder htmlBuilder);

    /**
     * Compiles the code and throws if it has errors.
     */
    protected abstract void compile(String currentCodeString) throws CompilationException, IOException;

    public void reset() {
        // Clears only the text; the side panel keeps its content.
        editor.setText("");
    }

    public void setSourceText(String text) {
        editor.setText(text);
        // Moves the caret to the start so a long text opens at its top rather than where setText
        // left the caret.
        editor.setCaretPosition(0);
    }

    public String getSourceText() {
        return editor.getText();
    }

    @Override
    protected JComponent createCenterPanel() {
        // The builder starts with <html> so the JLabel renders the subclass text as HTML.
        StringBuilder htmlBuilder = new StringBuilder("<html>");
        appendDescription(new ArrayList<>(), htmlBuilder);
        // The code column grows and the side panel column is fixed at 200 pixels; the middle row,
        // which holds the editor, takes the extra height.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap 2", "[grow, fill][200!, fill]", "[][grow, fill][]"));
        panel.add(new JLabel(htmlBuilder.toString()), "spanx");
        panel.add(new JScrollPane(editor));
        panel.add(sidePanel);
        // The button spans both columns but keeps its preferred width, aligned left.
        panel.add(checkButton, "spanx, align left, growx 0");
        return panel;
    }

    private void check() {
        try {
            // If compile returns normally, the code is reported as compiling; the button text also
            // serves as the message box title.
            compile(getSourceText());
            JOptionPane.showMessageDialog(this, "The code compiles without errors.", checkButton.getText(), JOptionPane.INFORMATION_MESSAGE);
        } catch (CompilationException | IOException e) {
            // A compile error or I/O failure shows its message instead; other runtime exceptions
            // are not caught here.
            JOptionPane.showMessageDialog(this, e.getMessage(), checkButton.getText(), JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    protected int getFrameWidth() {
        // The dialog is 800 by 600 pixels.
        return 800;
    }

    @Override
    protected int getFrameHeight() {
        return 600;
    }
}
