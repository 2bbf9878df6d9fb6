/*
 * Tree of one variable kind whose nodes map to the variables of a container. New nodes get a
 * unique name by appending a counter, and saving rewrites the container's items in the tree's
 * child order.
 */
package com.install4j.gui.views.components.variablechooser.common;

import com.install4j.config.variable.Variable;
import com.install4j.config.variable.VariableContainer;
import com.install4j.config.variable.VariableKind;
import com.install4j.gui.steps.common.tree.ConfigTreeNode;
import com.install4j.gui.views.components.configtree.ConfigController;
import com.install4j.gui.views.components.configtree.ConfigTree;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration tree with one node per variable of a variable container.
 */
public abstract class VariablesTree extends ConfigTree {

    protected VariablesTree(ConfigController controller) {
        super(controller);
    }

    public abstract VariableKind getVariableKind();

    /**
     * Names that new variables do not get.
     */
    protected abstract List<String> getReservedNames();

    protected abstract Variable createVariable();

    public abstract VariableContainer getVariableContainer();

    private VariableTreeModel getVariableModel() {
        return (VariableTreeModel)getModel();
    }

    /**
     * A new variable named "variable", or "variable2", "variable3" ... if that name is taken.
     */
    @Override
    protected ConfigTreeNode createNewNode() {
        Variable variable = createVariable();
        String name = variable.getName();
        // The counter starts at 2 and is always appended to the original base name, not to the
        // last candidate: with base "variable" and both "variable" and "variable2" taken, the
        // names tried are "variable", "variable2", then "variable3". Reserved names are skipped
        // just like existing ones.
        for (int i = 2; getVariableContainer().findItem(name) != null || getReservedNames().contains(name); i++) {
            name = variable.getName() + i;
        }
        variable.setName(name);
        return getVariableModel().createNode(variable);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void saveNodes() {
        ConfigTreeNode root = (ConfigTreeNode)getModel().getRoot();
        List<Variable> variables = new ArrayList<>();
        // Only direct children of the root are read, in display order, so reordering nodes in the
        // tree reorders the container.
        for (int i = 0; i < root.getChildCount(); i++) {
            variables.add(getVariableModel().getVariable((ConfigTreeNode)root.getChildAt(i)));
        }
        List<Variable> items = getVariableContainer().getItems();
        // The list from getItems is cleared and refilled, so variables that no longer have a node
        // are dropped.
        items.clear();
        items.addAll(variables);
    }
}
