/*
 * Text field that filters a tree's display as the text changes. Each edit runs applyFilter, which
 * either shows the source model unchanged or builds a new model from cloned nodes: matching leaves
 * plus every node above one. The match options set by the setters are used to build a regular
 * expression and take effect on the next applyFilter call. Only the tree's model is replaced; the
 * source model is never changed.
 */
package com.welneria.internal.gui.tree;

import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Text field that filters a tree: the display model holds the leaves whose names match the text
 * and the nodes above them. With an empty text the display model is the tree model itself.
 */
public class TreeFilterField extends JTextField {
    /**
     * The tree whose model is replaced on every filter run.
     */
    private final JTree tree;
    private DefaultTreeModel treeModel;
    /**
     * The model currently set on the tree, either treeModel itself or a filtered copy.
     */
    private DefaultTreeModel displayTreeModel;
    private boolean fromStart;
    private boolean caseSensitive;
    private boolean wildcardEnabled;

    public TreeFilterField(JTree tree, DefaultTreeModel treeModel, String text) {
        super(text);
        this.tree = tree;
        this.treeModel = treeModel;
        this.displayTreeModel = treeModel;
        // The listener is added after the fields are set, so applyFilter always has a tree; text
        // passed to the constructor is not filtered until the next edit.
        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                applyFilter();
            }
        });
    }

    public void setFromStart(boolean fromStart) {
        this.fromStart = fromStart;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public void setWildcardEnabled(boolean wildcardEnabled) {
        this.wildcardEnabled = wildcardEnabled;
    }

    /**
     * Only used by the next applyFilter call; the tree keeps its current model until then.
     */
    public void setTreeModel(DefaultTreeModel treeModel) {
        this.treeModel = treeModel;
    }

    public DefaultTreeModel getDisplayTreeModel() {
        return displayTreeModel;
    }

    public void applyFilter() {
        String text = getText();
        if (text.isEmpty()) {
            displayTreeModel = treeModel;
        } else {
            Pattern pattern = createPattern(text);
            DefaultMutableTreeNode root = (DefaultMutableTreeNode)treeModel.getRoot();
            DefaultMutableTreeNode copy = copyMatching(root, pattern);
            // When nothing matches, a childless clone of the root is shown, so the tree appears
            // empty.
            displayTreeModel = new DefaultTreeModel(copy != null ? copy : (DefaultMutableTreeNode)root.clone());
        }
        tree.setModel(displayTreeModel);
        // Only a filtered model is expanded, so the source model keeps the expansion state it gets
        // after setModel.
        if (displayTreeModel != treeModel) {
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }
        }
    }

    private Pattern createPattern(String text) {
        // Without fromStart the name may have any text before the match, so "ab" matches "xaby" as
        // well as "abc".
        StringBuilder regex = new StringBuilder(fromStart ? "" : ".*");
        for (char c : text.toCharArray()) {
            if (wildcardEnabled && c == '*') {
                regex.append(".*");
            } else if (wildcardEnabled && c == '?') {
                regex.append('.');
            } else {
                // Each character is quoted, so '.' or '(' in the filter match themselves
                // literally.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // The trailing ".*" lets any text follow, so a name only has to start with, or contain,
        // the filter.
        regex.append(".*");
        return Pattern.compile(regex.toString(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    private DefaultMutableTreeNode copyMatching(DefaultMutableTreeNode node, Pattern pattern) {
        // clone gives a node of the same class and user object but without parent or children, so
        // copies never touch the source tree.
        DefaultMutableTreeNode copy = (DefaultMutableTreeNode)node.clone();
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode child = node.getChildAt(i);
            DefaultMutableTreeNode childCopy = copyMatching((DefaultMutableTreeNode)child, pattern);
            if (childCopy != null) {
                copy.add(childCopy);
            }
        }
        // Only leaves below the root can match, tested on the String.valueOf of their user object;
        // the root itself never matches.
        boolean matches = node.isLeaf() && node.getParent() != null && pattern.matcher(String.valueOf(node.getUserObject())).matches();
        // A node is kept when it matches or when at least one child copy was kept; otherwise null
        // drops the whole branch.
        return matches || copy.getChildCount() > 0 ? copy : null;
    }
}
