/*
 * JTree over the project's installation components. reload builds fresh nodes from the
 * FileSettings the supplier returns, and save walks the nodes to write their order and folder
 * nesting back. The supplier is called on every reload and save, so both use whatever settings the
 * project holds at that moment. Each reload replaces the model, so node references held from
 * before it no longer belong to the shown tree.
 */
package com.install4j.gui.steps.files.components;

import com.install4j.config.FileSettings;
import com.install4j.config.component.Component2;
import com.install4j.config.component.ComponentNode;
import com.install4j.config.component.Folder;
import com.install4j.gui.steps.common.nodes.ComponentTreeNode;
import com.install4j.gui.steps.common.nodes.FolderTreeNode;
import com.install4j.gui.steps.common.tree.ConfigTreeModel;
import com.install4j.gui.steps.common.tree.ConfigTreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree of the installation components and their folders.
 */
public class ComponentTree extends JTree {
    private final Supplier<FileSettings> fileSettings;
    private ConfigTreeModel treeModel;

    public ComponentTree(Supplier<FileSettings> fileSettings) {
        this.fileSettings = fileSettings;
        setRootVisible(false);
        setShowsRootHandles(true);
        // The constructor already reloads, so the supplier must return settings at construction
        // time.
        reload();
    }

    public ConfigTreeModel getTreeModel() {
        return treeModel;
    }

    /**
     * Rebuilds the nodes from the project's components.
     */
    public void reload() {
        ConfigTreeNode root = new ConfigTreeNode(null, "Installation components");
        addNodes(root, fileSettings.get().getComponents());
        treeModel = new ConfigTreeModel(root);
        setModel(treeModel);
        // getRowCount grows as rows expand, so the loop also reaches rows revealed by earlier
        // expansions and opens every folder level.
        for (int i = 0; i < getRowCount(); i++) {
            expandRow(i);
        }
    }

    /**
     * Nodes that are neither Folder nor Component2 get no tree node, so they are also left out of
     * the list the next save writes.
     */
    private static void addNodes(DefaultMutableTreeNode parent, List<ComponentNode> components) {
        for (ComponentNode component : components) {
            if (component instanceof Folder folder) {
                FolderTreeNode node = new FolderTreeNode(folder);
                addNodes(node, folder.getChildren());
                parent.add(node);
            } else if (component instanceof Component2 component2) {
                parent.add(new ComponentTreeNode(component2));
            }
        }
    }

    /**
     * Writes the tree's structure back into the project's components and folders.
     */
    public void save() {
        fileSettings.get().setComponents(collect((DefaultMutableTreeNode)treeModel.getRoot()));
    }

    private static List<ComponentNode> collect(DefaultMutableTreeNode parent) {
        List<ComponentNode> components = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)parent.getChildAt(i);
            if (node instanceof FolderTreeNode folderNode) {
                // A folder's children are rebuilt from the tree before the folder itself is added,
                // so moves inside the tree are written at every depth.
                folderNode.getFolder().setChildren(collect(folderNode));
            }
            components.add((ComponentNode)node.getUserObject());
        }
        return components;
    }
}
