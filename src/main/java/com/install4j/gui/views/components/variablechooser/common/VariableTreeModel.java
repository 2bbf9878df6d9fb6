/*
 * The root is built from a null object and the string of the tree's variable kind. Each item of
 * the tree's variable container becomes a child through createNode, in the container's order.
 * createNode runs inside this constructor, before subclass fields are assigned.
 */
package com.install4j.gui.views.components.variablechooser.common;

import com.install4j.config.variable.Variable;
import com.install4j.gui.steps.common.tree.ConfigTreeModel;
import com.install4j.gui.steps.common.tree.ConfigTreeNode;

/**
 * Tree model with one node per variable of the tree's container, in the container's order.
 */
public abstract class VariableTreeModel extends ConfigTreeModel {

    protected VariableTreeModel(VariablesTree tree) {
        super(new ConfigTreeNode(null, tree.getVariableKind().toString()));
        ConfigTreeNode root = (ConfigTreeNode)getRoot();
        for (Object variable : tree.getVariableContainer().getItems()) {
            root.add(createNode(variable));
        }
    }

    protected abstract VariableNode createNode(Object object);

    protected abstract Variable getVariable(ConfigTreeNode node);
}
