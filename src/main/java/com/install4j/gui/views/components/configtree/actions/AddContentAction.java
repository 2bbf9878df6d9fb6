/*
 * Behaves like NewContentAction, adding one node through the tree, and only sets the label Add.
 */
package com.install4j.gui.views.components.configtree.actions;

import com.install4j.gui.views.components.configtree.ConfigTree;

/**
 * Action that adds one new node to a configuration tree.
 */
public class AddContentAction extends NewContentAction {
    public AddContentAction(ConfigTree tree) {
        super(tree);
        setLocalizedName("Add");
    }
}
