/*
 * Performing the action calls the tree's addNewContent, which adds the new node with undo and
 * selects it, so a subclass needs only a label.
 */
package com.install4j.gui.views.components.configtree.actions;

import com.welneria.internal.gui.BaseAction;
import com.install4j.gui.views.components.configtree.ConfigTree;

import java.awt.event.ActionEvent;

/**
 * Adds new content to a configuration tree.
 */
public abstract class NewContentAction extends BaseAction {
    private final ConfigTree tree;

    protected NewContentAction(ConfigTree tree) {
        this.tree = tree;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        tree.addNewContent();
    }
}
