/*
 * Folder node with a null name that SelectionTreeModel uses as its root.
 */
package com.welneria.internal.gui.tree;

/**
 * Hidden root of a chooser tree.
 */
public class RootNode extends FolderNode {

    public RootNode() {
        super(null);
    }
}
