/*
 * Wraps a group configuration as the user object of a Swing tree node, which allows child nodes by
 * default.
 */
package com.install4j.ide.editor.beans.nodes;

import com.install4j.config.application.GroupConfig;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node of the IDE's bean tree that shows a group and holds the nodes of its beans.
 */
public class GroupNode extends DefaultMutableTreeNode {
    public GroupNode(GroupConfig<?> groupConfig) {
        super(groupConfig);
    }
}
