/*
 * Tree node with no icon and an empty description by default; subclasses override either, and
 * NodeRenderer keeps its standard icon while getIcon returns null.
 */
package com.welneria.internal.gui.tree;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node of a chooser tree with an optional icon and a description for its tooltip.
 */
public class ChooserNode extends DefaultMutableTreeNode {

    public ChooserNode(Object userObject) {
        super(userObject);
    }

    public Icon getIcon() {
        return null;
    }

    public String getDescription() {
        return "";
    }
}
