/*
 * Models a distribution root as a node whose first and only child, created in the constructor, is
 * the directory node that getDirectory returns.
 */
package com.install4j.core.steps.tree.files;

/**
 * A distribution root: the installation directory (empty name) or a root of the project. Its only
 * child is the root's directory, under which the files are placed.
 */
public class FileTreeRoot extends FileTreeNode {

    public FileTreeRoot(String name, String location) {
        super(name, null);
        add(new FileTreeNode(location, null));
    }

    public FileTreeNode getDirectory() {
        return (FileTreeNode)getChildAt(0);
    }
}
