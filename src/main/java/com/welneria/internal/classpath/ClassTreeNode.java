/*
 * Tree node holding a package or class name, where only package nodes may have children.
 */
package com.welneria.internal.classpath;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Package or class node of a class tree; the root has no name.
 */
public class ClassTreeNode extends DefaultMutableTreeNode {
    private final boolean isPackage;

    public ClassTreeNode() {
        this("", true);
    }

    public ClassTreeNode(String name, boolean isPackage) {
        // The second argument is allowsChildren, so adding a child to a class node throws
        // IllegalStateException.
        super(name, isPackage);
        this.isPackage = isPackage;
    }

    public boolean isPackage() {
        return isPackage;
    }

    public String getName() {
        return (String)getUserObject();
    }
}
