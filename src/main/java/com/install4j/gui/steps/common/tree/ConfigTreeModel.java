/*
 * Plain DefaultTreeModel whose constructor accepts only a ConfigTreeNode root; it adds no
 * behaviour of its own.
 */
package com.install4j.gui.steps.common.tree;

import javax.swing.tree.DefaultTreeModel;

/**
 * Tree model of a step that edits a tree of configuration objects.
 */
public class ConfigTreeModel extends DefaultTreeModel {

    public ConfigTreeModel(ConfigTreeNode root) {
        super(root);
    }
}
