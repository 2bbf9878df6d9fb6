/*
 * Tree model with a RootNode root and a helper that builds the folder path for an entry.
 */
package com.welneria.internal.gui.tree;

import javax.swing.tree.DefaultTreeModel;

/**
 * Tree model of a selection dialog below a hidden root node.
 */
public class SelectionTreeModel extends DefaultTreeModel {

    public SelectionTreeModel() {
        super(new RootNode());
    }

    /**
     * The folder for all but the last path segment, created below the root where missing.
     */
    protected FolderNode getFolderNode(String[] parts) {
        // The last segment names the entry itself, so ["a","b","c"] yields folder b below a, and a
        // one-element array yields the root.
        FolderNode parent = (FolderNode)root;
        for (int i = 0; i < parts.length - 1; i++) {
            parent = getChildFolder(parent, parts[i]);
        }
        return parent;
    }

    private FolderNode getChildFolder(FolderNode parent, String name) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            // Folders are matched by name; the first match wins and a new folder is appended at
            // the end.
            if (parent.getChildAt(i) instanceof FolderNode folderNode && name.equals(folderNode.getUserObject())) {
                return folderNode;
            }
        }
        FolderNode folderNode = new FolderNode(name);
        parent.add(folderNode);
        return folderNode;
    }
}
