/*
 * Decides whether a tree node passes a text filter by checking its own label first and then, depth
 * first, the labels of its descendants.
 */
package com.install4j.gui.steps.files.distribution;

import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.Nullable;

/**
 * Text matching shared by the filters of the Files step trees.
 */
public class TreeFilters {

    /**
     * True if no text is given, or the node's label or the label of one of its descendants
     * contains it, ignoring case.
     */
    public static boolean containsText(Object node, @Nullable String text) {
        // A null or empty text matches everything. The label is node.toString(), so a null node
        // would throw here.
        if (text == null || text.isEmpty() || node.toString().toLowerCase().contains(text.toLowerCase())) {
            return true;
        }
        // Only TreeNode instances are searched further; any other object is judged by its own
        // label alone. For example, the filter "jar" matches a directory whose child is "lib.jar".
        if (node instanceof TreeNode treeNode) {
            for (int i = 0; i < treeNode.getChildCount(); i++) {
                if (containsText(treeNode.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
