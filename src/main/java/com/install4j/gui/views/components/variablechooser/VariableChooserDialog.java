/*
 * The tree comes from the subclass's createTree and is built only in createCenterPanel, so getTree
 * and getSelectedVariable see null before then. Whether the value line and the Edit button appear
 * is decided once, when that panel is built. Selection and reloading work through the tree only
 * when it is a VariableTree.
 */
package com.install4j.gui.views.components.variablechooser;

import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.gui.tree.StyledTree;
import com.install4j.config.variable.VariableInfo;
import com.install4j.config.variable.VariableKind;
import com.install4j.gui.ProjectContext;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Dialog that lets the user choose a variable of one kind from a tree. It can show the value of
 * the selected variable and open the editor for the variables.
 */
public abstract class VariableChooserDialog extends BaseDialog {
    private final ProjectContext context;
    private StyledTree tree;
    private MultilineLabel valueLabel;

    protected VariableChooserDialog(Window owner, ProjectContext context) {
        super(owner);
        this.context = context;
        initDialog();
    }

    protected abstract VariableKind getVariableKind();

    /**
     * The value shown for the named variable.
     */
    protected abstract String getVariableValue(String name);

    protected abstract StyledTree createTree();

    protected boolean isEditable() {
        return false;
    }

    protected boolean isValueDisplayed() {
        return false;
    }

    protected void editVariables() {
    }

    public ProjectContext getFrame() {
        return context;
    }

    public StyledTree getTree() {
        return tree;
    }

    /**
     * The chosen variable, or null.
     */
    public VariableInfo getSelectedVariable() {
        // The result is also null when the tree is not a VariableTree, or when the selected node
        // is a group rather than a variable.
        return tree instanceof VariableTree variableTree ? variableTree.getSelectedVariable() : null;
    }

    protected void reloadVariables() {
        if (tree instanceof VariableTree variableTree) {
            variableTree.reload();
        }
    }

    public void disposeResources() {
        dispose();
    }

    @Override
    protected String getTitleText() {
        // The title is the kind's insert label, the same text that VariableInsertionSupport uses
        // for its menu items.
        return getVariableKind().getInsertLabel();
    }

    @Override
    protected JComponent createCenterPanel() {
        tree = createTree();
        // Gaps of 5 pixels separate the tree from the south row, and the value from the button.
        JPanel panel = new JPanel(new BorderLayout(0, 5));
        panel.add(new JScrollPane(tree), BorderLayout.CENTER);
        JPanel southPanel = new JPanel(new BorderLayout(5, 0));
        if (isValueDisplayed()) {
            valueLabel = new MultilineLabel();
            southPanel.add(valueLabel, BorderLayout.CENTER);
            // The label follows the selection: a variable shows its value looked up by name, and
            // anything else clears the text.
            tree.addTreeSelectionListener(e -> {
                VariableInfo variable = getSelectedVariable();
                valueLabel.setText(variable != null ? "Value: " + getVariableValue(variable.getName()) : "");
            });
        }
        if (isEditable()) {
            // The button only calls editVariables, which does nothing unless a subclass overrides
            // it.
            JButton editButton = new JButton("Edit...");
            editButton.addActionListener(e -> editVariables());
            southPanel.add(editButton, BorderLayout.EAST);
        }
        panel.add(southPanel, BorderLayout.SOUTH);
        return panel;
    }

    @Override
    protected int getFrameWidth() {
        return 500;
    }

    @Override
    protected int getFrameHeight() {
        return 600;
    }
}
