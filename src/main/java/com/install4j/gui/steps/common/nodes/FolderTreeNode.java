/*
 * Tree node that holds one Folder as its user object; unlike component nodes it accepts children,
 * which ComponentTree fills recursively from the folder's own children.
 */
package com.install4j.gui.steps.common.nodes;

import com.install4j.config.component.Folder;
import com.install4j.gui.steps.common.tree.ConfigTreeNode;

/**
 * Node of a component folder; its children are the folder's components and sub-folders.
 */
public class FolderTreeNode extends ConfigTreeNode {

    public FolderTreeNode(Folder folder) {
        super(folder);
    }

    public Folder getFolder() {
        return (Folder)getUserObject();
    }
}
