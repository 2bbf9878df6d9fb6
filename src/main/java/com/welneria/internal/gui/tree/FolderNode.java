/*
 * Tree node named by one path segment that always counts as a branch, even without children.
 */
package com.welneria.internal.gui.tree;

/**
 * Folder of a selection tree, named by one segment of the entries' paths.
 */
public class FolderNode extends ChooserNode {

    public FolderNode(String name) {
        super(name);
    }

    @Override
    public boolean isLeaf() {
        // Keeps an empty folder looking like a folder, and stops TreeFilterField from treating it
        // as a matching leaf.
        return false;
    }
}
