/*
 * Clicking the button builds a fresh popup menu from the subclass's supported kinds and path
 * flags, so these are read again on every click. A variable item opens the compiler variables
 * dialog and turns the chosen variable into the kind's placeholder text. Path items open a file or
 * directory chooser for the current project. Every result goes through insert, which writes into
 * the field, and the frame provider is asked for the project context only when an item runs.
 */
package com.install4j.gui.views.components;

import com.install4j.c.d.b.variablechooser.AbstractVariableChooser;
import com.install4j.compilervariables.CompilerVariablesDialog;
import com.install4j.config.variable.VariableInfo;
import com.install4j.config.variable.VariableKind;
import com.install4j.gui.views.components.variablechooser.VariableTree;
import com.install4j.variables.ComponentFactory;

import java.util.Set;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Button beside a text field whose menu inserts variables and, if offered, file and directory
 * paths at the caret.
 */
public abstract class VariableInsertionSupport extends JButton {
    private final JTextField textField;
    private final FrameProvider frameProvider;

    protected VariableInsertionSupport(JTextField textField, FrameProvider frameProvider) {
        super(AbstractVariableChooser.VARIABLE_ICON);
        this.textField = textField;
        this.frameProvider = frameProvider;
        // The tooltip calls the abstract getMultiLineHint from this constructor, before any
        // subclass field is assigned, so an override must not depend on its own fields.
        setToolTipText("<html>Insert variable<p>" + getMultiLineHint() + "</p>");
        // The menu opens just below the button's bottom edge.
        addActionListener(e -> createMenu().show(this, 0, getHeight()));
    }

    public abstract Set<VariableKind> getSupportedVariableTypes();

    /**
     * How line breaks get into a value, since the field holds a single line.
     */
    protected abstract String getMultiLineHint();

    public boolean isInsertFilePathAction() {
        return false;
    }

    public boolean isInsertDirectoryPathAction() {
        return false;
    }

    private JPopupMenu createMenu() {
        JPopupMenu menu = new JPopupMenu();
        for (VariableKind kind : getSupportedVariableTypes()) {
            JMenuItem item = new JMenuItem(kind.getInsertLabel(), kind.getIconImage());
            item.addActionListener(e -> insertVariable(kind));
            menu.add(item);
        }
        if (isInsertFilePathAction()) {
            JMenuItem item = new JMenuItem("Insert File Path", AbstractVariableChooser.FILE_PATH_ICON);
            item.addActionListener(e -> insert(AbstractVariableChooser.chooseFilePath(frameProvider.getFrameContext().getProject())));
            menu.add(item);
        }
        if (isInsertDirectoryPathAction()) {
            JMenuItem item = new JMenuItem("Insert Directory Path", AbstractVariableChooser.DIRECTORY_PATH_ICON);
            item.addActionListener(e -> insert(AbstractVariableChooser.chooseDirectoryPath(frameProvider.getFrameContext().getProject())));
            menu.add(item);
        }
        return menu;
    }

    /**
     * Compiler variables are chosen in their chooser dialog, which leaves out the predefined
     * variables if the field asks for that.
     */
    private void insertVariable(VariableKind kind) {
        CompilerVariablesDialog dialog = new CompilerVariablesDialog(SwingUtilities.getWindowAncestor(this), frameProvider.getFrameContext());
        // Only a property equal to Boolean.TRUE hides the predefined variables; null or any other
        // value keeps them.
        if (Boolean.TRUE.equals(textField.getClientProperty(ComponentFactory.HIDE_SYSTEM_VARIABLES_KEY))) {
            ((VariableTree)dialog.getTree()).setUserVariablesOnly(true);
        }
        dialog.setVisible(true);
        // The selection is read before disposeResources, and a canceled dialog yields no variable,
        // so nothing is inserted.
        VariableInfo variable = dialog.isCanceled() ? null : dialog.getSelectedVariable();
        dialog.disposeResources();
        if (variable != null) {
            // The kind only formats the chosen variable as placeholder text; the dialog is the
            // same for every kind.
            insert(kind.toPlaceholder(variable));
        }
    }

    private void insert(String text) {
        // A null text inserts nothing; otherwise replaceSelection overwrites any selected text or
        // inserts at the caret, and focus goes back to the field.
        if (text != null) {
            textField.replaceSelection(text);
            textField.requestFocusInWindow();
        }
    }
}
