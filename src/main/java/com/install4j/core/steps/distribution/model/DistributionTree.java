/*
 * Gives access to the model of the edited distribution tree and to the time it last changed.
 */
package com.install4j.core.steps.distribution.model;

import com.install4j.gui.steps.common.tree.ConfigTreeModel;

/**
 * The distribution tree as edited in the Files step. Its model's root is a ProjectTreeNode.
 */
public interface DistributionTree {

    ConfigTreeModel getTreeModel();

    /**
     * Time of the last change of the tree, in milliseconds.
     */
    long getTimestamp();
}
