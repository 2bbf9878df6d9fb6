/*
 * The constructor builds the tree first and the page second, then lays them side by side with the
 * tree's add and remove buttons under the tree. Selecting in the tree calls selectNode, which
 * switches the page's cards. The tree, the page and its tabs reach the project context and the
 * undo view activator through this controller.
 */
package com.install4j.gui.views.components.configtree;

import com.welneria.internal.gui.view.ViewSelectorItem;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.steps.common.tree.ConfigTreeNode;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import net.miginfocom.swing.MigLayout;

/**
 * Panel with a tree of configuration objects on the left and the page for the selected node on
 * the right.
 */
public abstract class ConfigController extends JPanel {
    private final ProjectContext context;
    private final Component owner;
    private final ViewSelectorItem viewItem;
    private ConfigTree tree;
    private ConfigPage page;

    /**
     * The view item is the step or window that undo activates again; the owner is the parent of
     * dialogs and may be null.
     */
    protected ConfigController(ProjectContext context, Component owner, ViewSelectorItem viewItem) {
        super(new BorderLayout());
        this.context = context;
        this.owner = owner;
        this.viewItem = viewItem;
        // The tree must exist before createPage runs, since page construction can reach the tree
        // through the controller, as the variable overview panel does for its add button. Both
        // factories run inside this constructor, before subclass fields are assigned.
        tree = createTree();
        page = createPage();
        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.add(new JScrollPane(tree), BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
        // The buttons share the tree's action objects, so enabling or disabling an action changes
        // them too.
        buttonPanel.add(new JButton(tree.getNewContentAction()));
        buttonPanel.add(new JButton(tree.getRemoveAction()));
        treePanel.add(buttonPanel, BorderLayout.SOUTH);
        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel, page), BorderLayout.CENTER);
        // When the selection is cleared, selectNode gets null.
        tree.addTreeSelectionListener(e -> selectNode(tree.getSelectedNode()));
    }

    protected abstract ConfigTree createTree();

    protected abstract ConfigPage createPage();

    public ProjectContext getProjectContext() {
        return context;
    }

    public Component getOwner() {
        return owner;
    }

    public ConfigTree getTreeComponent() {
        return tree;
    }

    public ConfigPage getPage() {
        return page;
    }

    /**
     * Activator stored with undo edits: it shows the step or window of this panel again.
     */
    public ViewActivator createViewActivator() {
        return ViewActivator.forViewSelectorItem(viewItem, context);
    }

    /**
     * Shows the page for the node; nodes without a page of their own show the overview.
     */
    public void selectNode(ConfigTreeNode node) {
        page.showOverview();
    }
}
