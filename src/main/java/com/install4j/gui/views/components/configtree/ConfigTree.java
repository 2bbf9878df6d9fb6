/*
 * The tree starts with an empty model, and add and remove need the root that reload installs from
 * createTreeModel. Adding and removing act only on direct children of the root. Each change goes
 * through insertNode or removeNode, which update the model and call saveNodes. registerEdit then
 * records an undo edit whose undo and redo replay the same two helpers. Inserting selects the
 * node, which fires the controller's selection listener.
 */
package com.install4j.gui.views.components.configtree;

import com.welneria.internal.gui.BaseAction;
import com.welneria.internal.gui.tree.StyledTree;
import com.install4j.editor.binding.ConfigUndoableEdit;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.steps.common.nodes.FolderTreeNode;
import com.install4j.gui.steps.common.tree.ConfigTreeModel;
import com.install4j.gui.steps.common.tree.ConfigTreeNode;
import com.install4j.gui.views.components.configtree.actions.NewContentAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.Action;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree of configuration objects whose nodes can be added and removed with undo. The nodes under
 * the root are written back to the configuration after every change.
 */
public abstract class ConfigTree extends StyledTree {
    private final ConfigController controller;
    private final NewContentAction newContentAction;
    /**
     * The field initializer runs before the constructor body, so the action exists by the time the
     * controller asks for it.
     */
    private final Action removeAction = new BaseAction() {
        {
            setLocalizedName("Remove");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            removeSelectedNodes();
        }
    };

    protected ConfigTree(ConfigController controller) {
        super(new DefaultTreeModel(null));
        this.controller = controller;
        setRootVisible(false);
        setShowsRootHandles(true);
        // Several nodes can be selected at once, and removeSelectedNodes removes them as one undo
        // edit.
        getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        // createNewContentAction runs inside this constructor, before the subclass's own fields
        // are assigned.
        newContentAction = createNewContentAction();
    }

    protected abstract ConfigTreeModel createTreeModel();

    protected abstract NewContentAction createNewContentAction();

    protected abstract String getDataFlavorName();

    protected abstract String getUndoAddedFolderText(FolderTreeNode node);

    protected abstract String getUndoAddedText(ConfigTreeNode node);

    protected abstract String getUndoRenameFolderText(ConfigTreeNode node);

    protected abstract String getUndoRenameText(ConfigTreeNode node);

    protected abstract String getUndoRemovedText(int nodeCount);

    protected abstract String getUndoPastedText(int nodeCount);

    protected abstract String getUndoDraggedText(int nodeCount);

    /**
     * Creates the node for a new configuration object, or null if none can be added.
     */
    protected abstract ConfigTreeNode createNewNode();

    /**
     * Writes the nodes under the root back to the configuration.
     */
    public abstract void saveNodes();

    public ConfigController getController() {
        return controller;
    }

    public ProjectContext getFrame() {
        return controller.getProjectContext();
    }

    public NewContentAction getNewContentAction() {
        return newContentAction;
    }

    public Action getRemoveAction() {
        return removeAction;
    }

    public ConfigTreeModel getConfigModel() {
        return (ConfigTreeModel)getModel();
    }

    /**
     * Builds the nodes anew from the configuration.
     */
    public void reload() {
        setModel(createTreeModel());
    }

    public ConfigTreeNode getSelectedNode() {
        TreePath path = getSelectionPath();
        return path != null ? (ConfigTreeNode)path.getLastPathComponent() : null;
    }

    /**
     * Adds a new node at the end and selects it.
     */
    public void addNewContent() {
        ConfigTreeNode node = createNewNode();
        if (node != null) {
            // The index is the child count before insertion, which is the end of the list. Undo
            // removes the node and redo puts it back at that same index.
            int index = getRootNode().getChildCount();
            insertNode(node, index);
            registerEdit(getUndoAddedText(node), () -> removeNode(node), () -> insertNode(node, index));
        }
    }

    public void removeSelectedNodes() {
        TreePath[] paths = getSelectionPaths();
        if (paths == null) {
            return;
        }
        List<ConfigTreeNode> nodes = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        for (TreePath path : paths) {
            ConfigTreeNode node = (ConfigTreeNode)path.getLastPathComponent();
            // Selected nodes below the root's children are skipped; if none remain, nothing is
            // removed and no edit is recorded.
            if (node.getParent() == getRootNode()) {
                nodes.add(node);
                indices.add(getRootNode().getIndex(node));
            }
        }
        if (nodes.isEmpty()) {
            return;
        }
        // Both lists are sorted before any removal, because getIndex no longer finds a node once
        // it is removed. Sorting them separately keeps them paired, since both hold the same
        // nodes' positions.
        nodes.sort(Comparator.comparingInt(node -> getRootNode().getIndex(node)));
        indices.sort(null);
        nodes.forEach(this::removeNode);
        registerEdit(getUndoRemovedText(nodes.size()), () -> {
            // Undo reinserts in ascending index order, so each node lands at its old place.
            // Example: removing B (1) and D (3) from A,B,C,D,E leaves A,C,E; inserting B at 1
            // gives A,B,C,E, then D at 3 gives A,B,C,D,E.
            for (int i = 0; i < nodes.size(); i++) {
                insertNode(nodes.get(i), indices.get(i));
            }
        }, () -> nodes.forEach(this::removeNode));
    }

    private ConfigTreeNode getRootNode() {
        return (ConfigTreeNode)getModel().getRoot();
    }

    private void insertNode(ConfigTreeNode node, int index) {
        // The index is clamped to the child count, so an index past the end appends. Example:
        // index 5 with 3 children inserts at 3.
        getConfigModel().insertNodeInto(node, getRootNode(), Math.min(index, getRootNode().getChildCount()));
        saveNodes();
        // Selecting the inserted node fires the tree selection listener, so the controller's
        // selectNode runs for it.
        setSelectionPath(new TreePath(node.getPath()));
    }

    private void removeNode(ConfigTreeNode node) {
        getConfigModel().removeNodeFromParent(node);
        saveNodes();
    }

    private void registerEdit(String description, Runnable undo, Runnable redo) {
        ProjectContext context = getFrame();
        // The edit carries the controller's view activator so that undo and redo can show this
        // view again. Its undoChange and redoChange just run the given steps.
        context.getUndoManager().registerEdit(new ConfigUndoableEdit(description, controller.createViewActivator(), this, context) {
            @Override
            protected void undoChange() {
                undo.run();
            }

            @Override
            protected void redoChange() {
                redo.run();
            }
        });
    }
}
