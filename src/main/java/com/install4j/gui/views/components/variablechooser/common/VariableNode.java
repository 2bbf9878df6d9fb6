/*
 * Stores the variable as the node's user object; getVariable casts it back unchecked, so a wrong
 * type fails where the result is used.
 */
package com.install4j.gui.views.components.variablechooser.common;

import com.install4j.config.variable.Variable;
import com.install4j.gui.steps.common.tree.ConfigTreeNode;

/**
 * Tree node of one variable, shown with the variable's name.
 */
public class VariableNode<T extends Variable> extends ConfigTreeNode {

    public VariableNode(T variable) {
        super(variable);
    }

    @SuppressWarnings("unchecked")
    public T getVariable() {
        return (T)getUserObject();
    }
}
