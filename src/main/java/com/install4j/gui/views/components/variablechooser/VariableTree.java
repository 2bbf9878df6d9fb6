/*
 * reload replaces root with a new node and lets the subclass's buildTree add groups and variables
 * under it through the create helpers. It then installs a new model and expands everything. The
 * constructor already calls reload, so buildTree runs before subclass fields are assigned.
 * setUserVariablesOnly calls reload again so the tree is rebuilt with the new flag. Tooltips show
 * the description of the node under the mouse.
 */
package com.install4j.gui.views.components.variablechooser;

import com.welneria.internal.gui.tree.ChooserNode;
import com.welneria.internal.gui.tree.GroupNode;
import com.welneria.internal.gui.tree.RootNode;
import com.welneria.internal.gui.tree.StyledTree;
import com.install4j.config.ProjectConfig;
import com.install4j.config.variable.VariableDescriptor;
import com.install4j.config.variable.VariableInfo;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree of the variables a chooser dialog offers, in titled groups.
 */
public abstract class VariableTree extends StyledTree {
    private final VariableChooserDialog dialog;
    private boolean userVariablesOnly;
    /**
     * The root is replaced on every reload, and subclasses add their nodes to it in buildTree.
     */
    protected ChooserNode root;

    protected VariableTree(VariableChooserDialog dialog) {
        super(new DefaultTreeModel(null));
        this.dialog = dialog;
        setRootVisible(false);
        setShowsRootHandles(true);
        setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                // A node's own icon replaces the default leaf or folder icon; without one the
                // default stays.
                if (value instanceof ChooserNode node && node.getIcon() != null) {
                    setIcon(node.getIcon());
                }
                return this;
            }
        });
        reload();
    }

    /**
     * Adds the groups and variables below root.
     */
    protected abstract void buildTree();

    protected String getGroupDescription(String nodeTitle) {
        return "";
    }

    public VariableChooserDialog getDialog() {
        return dialog;
    }

    public boolean isUserVariablesOnly() {
        return userVariablesOnly;
    }

    /**
     * Leaves out the predefined variables.
     */
    public void setUserVariablesOnly(boolean userVariablesOnly) {
        this.userVariablesOnly = userVariablesOnly;
        reload();
    }

    protected ProjectConfig getProjectConfig() {
        return dialog.getFrame().getProject();
    }

    public void reload() {
        root = new RootNode();
        buildTree();
        setModel(new DefaultTreeModel(root));
        // getRowCount is read on every pass, so rows revealed by expanding a group are expanded
        // too. Example: two collapsed groups give 2 rows; expanding row 0 with three children
        // makes 5 rows, and the loop goes on to reach the second group at row 4.
        for (int i = 0; i < getRowCount(); i++) {
            expandRow(i);
        }
    }

    /**
     * The variable of the selected node, or null if no variable is selected.
     */
    public VariableInfo getSelectedVariable() {
        TreePath path = getSelectionPath();
        return path != null && path.getLastPathComponent() instanceof VariableItem item ? item.getVariableInfo() : null;
    }

    protected void createSystemNode(List<String> names) {
        GroupNode systemNode = createGroupNode("System variables", root);
        for (String name : names) {
            // System variables get an empty description, so they show no tooltip.
            createVariableNode(new VariableItem(new VariableDescriptor(name, "")), systemNode);
        }
    }

    protected GroupNode createGroupNode(String title, ChooserNode parent) {
        // The group's description comes from getGroupDescription, which is empty unless
        // overridden, so groups have no tooltip by default.
        GroupNode node = new GroupNode(title, getGroupDescription(title));
        parent.add(node);
        return node;
    }

    protected void createSubGroupNode(ChooserNode node, ChooserNode parent) {
        parent.add(node);
    }

    protected void createVariableNodes(List<? extends VariableInfo> variables, ChooserNode parent) {
        for (VariableInfo variable : variables) {
            createVariableNode(new VariableItem(variable), parent);
        }
    }

    protected void createVariableNode(VariableItem item, ChooserNode parent) {
        parent.add(item);
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        TreePath path = getPathForLocation(event.getX(), event.getY());
        // Returning null shows no tooltip over empty space or over nodes without a description.
        if (path != null && path.getLastPathComponent() instanceof ChooserNode node && !node.getDescription().isEmpty()) {
            return "<html>" + node.getDescription();
        }
        return null;
    }
}
