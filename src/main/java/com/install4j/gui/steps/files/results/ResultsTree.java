/*
 * A panel with a title label above a scrolled JTree whose model is a FileTreeModel. reload fills
 * the model from a new project root node and then expands every row; refresh only forwards to
 * reload.
 */
package com.install4j.gui.steps.files.results;

import com.install4j.core.steps.tree.files.FileTreeModel;
import com.install4j.core.steps.tree.nodes.ProjectTreeNode;
import com.install4j.gui.ProjectContext;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;

/**
 * Read-only tree of the files that the distribution tree yields.
 */
public class ResultsTree extends JPanel {
    private final ProjectContext context;
    private final FileTreeModel model;
    private final JTree tree;

    /**
     * The flags are those of FileTreeModel: whether directory entries show their files, and
     * whether only directories are shown.
     */
    public ResultsTree(ProjectContext context, String title, boolean expandDirectories, boolean directoriesOnly) {
        super(new BorderLayout());
        this.context = context;
        this.model = new FileTreeModel(context, title, expandDirectories, directoriesOnly);
        this.tree = new JTree(model);
        add(new JLabel(title), BorderLayout.NORTH);
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    /**
     * Kept as a plain alias, so callers using either name get the same full reload.
     */
    public void refresh() {
        reload();
    }

    /**
     * Reads the files again from the project and disk.
     */
    public void reload() {
        // A new root node is built from the project on every reload instead of reusing an earlier
        // one.
        model.populate(new ProjectTreeNode(context.getProject()), false, null, true);
        // getRowCount grows as rows expand, so the loop also reaches the children each expansion
        // reveals, and the whole tree ends up open.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }
}
