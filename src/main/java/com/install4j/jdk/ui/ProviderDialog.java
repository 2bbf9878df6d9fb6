/*
 * Lists a provider's release tree and returns the config key of the chosen release. The
 * constructor sets up the tree once, and showDialog replaces its model with the provider's
 * categories and releases, so one dialog can serve several providers. The selection listener keeps
 * OK enabled only while a release, not a category, is selected.
 */
package com.install4j.jdk.ui;

import com.welneria.internal.gui.BaseDialog;
import com.install4j.jdk.spi.JdkCategoryNode;
import com.install4j.jdk.spi.JdkNode;
import com.install4j.jdk.spi.JdkProvider;
import com.install4j.jdk.spi.JdkReleaseNode;

import java.awt.Component;
import java.awt.Window;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

/**
 * Shows the release tree of a JDK provider and returns the config key of the chosen release.
 */
public class ProviderDialog extends BaseDialog {
    private final JTree tree = new JTree(new DefaultMutableTreeNode());

    public ProviderDialog(Window parent) {
        super(parent);
        // The hidden root has no user object; the renderer would show empty text for it.
        tree.setRootVisible(false);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                Object node = ((DefaultMutableTreeNode)value).getUserObject();
                return super.getTreeCellRendererComponent(tree, node instanceof JdkNode jdkNode ? jdkNode.getDisplayName() : "", selected, expanded, leaf, row, hasFocus);
            }
        });
        tree.addTreeSelectionListener(e -> getOkButton().setEnabled(getSelectedRelease() != null));
        // initDialog runs after the tree is configured. Being a field, the tree is still null
        // while the super constructor runs.
        initDialog();
    }

    /**
     * Returns the config key of the chosen release, or null if the dialog was canceled.
     */
    public String showDialog(JdkProvider provider) {
        setTitle("Select a JDK Release of " + provider.getDisplayName());
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        addNodes(root, provider.getReleases());
        tree.setModel(new DefaultTreeModel(root));
        // OK starts disabled because the new model has no selection yet.
        getOkButton().setEnabled(false);
        setVisible(true);
        JdkReleaseNode release = getSelectedRelease();
        // A canceled dialog, or one closed while no release is selected, gives null.
        return isCanceled() || release == null ? null : release.getConfigKey();
    }

    private static void addNodes(DefaultMutableTreeNode parent, Collection<? extends JdkNode> nodes) {
        for (JdkNode node : nodes) {
            DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(node);
            parent.add(treeNode);
            if (node instanceof JdkCategoryNode category) {
                addNodes(treeNode, category.getChildren());
            }
        }
    }

    private JdkReleaseNode getSelectedRelease() {
        Object node = tree.getLastSelectedPathComponent();
        // Gives null when nothing is selected or only a category is.
        return node != null && ((DefaultMutableTreeNode)node).getUserObject() instanceof JdkReleaseNode release ? release : null;
    }

    @Override
    protected String getTitleText() {
        return "Select a JDK Release";
    }

    @Override
    protected JComponent createCenterPanel() {
        return new JScrollPane(tree);
    }

    @Override
    protected int getFrameWidth() {
        return 400;
    }

    @Override
    protected int getFrameHeight() {
        return 500;
    }
}
