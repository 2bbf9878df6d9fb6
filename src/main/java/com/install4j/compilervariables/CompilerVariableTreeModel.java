/*
 * Tree model for the compiler variable editing tree. It turns PlatformVariable objects into
 * CompilerVariableItem nodes and reads the variable back out of a node. The base class hooks
 * createNode and getVariable hand off to these typed helpers.
 */
package com.install4j.compilervariables;

import com.install4j.config.variable.PlatformVariable;
import com.install4j.config.variable.Variable;
import com.install4j.gui.steps.common.tree.ConfigTreeNode;
import com.install4j.gui.views.components.variablechooser.common.VariableNode;
import com.install4j.gui.views.components.variablechooser.common.VariableTreeModel;

public class CompilerVariableTreeModel extends VariableTreeModel {
    public CompilerVariableTreeModel(CompilerVariablesTree tree) {
        super(tree);
    }

    /**
     * The argument must be a PlatformVariable; any other object causes a ClassCastException.
     */
    protected CompilerVariableItem createVariableNode(Object object) {
        return new CompilerVariableItem((PlatformVariable) object);
    }

    /**
     * Expects the node to be a CompilerVariableItem, which is the node type createVariableNode
     * builds.
     */
    protected PlatformVariable getConfigVariable(ConfigTreeNode node) {
        return ((CompilerVariableItem) node).getVariable();
    }

    @Override
    protected Variable getVariable(ConfigTreeNode node) {
        return getConfigVariable(node);
    }

    @Override
    protected VariableNode createNode(Object object) {
        return createVariableNode(object);
    }
}
