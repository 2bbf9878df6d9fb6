/*
 * Controller for the compiler variables view. Its createTree and createPage overrides hand off to
 * typed factories that build a CompilerVariablesTree and a CompilerVariablesPage, each given this
 * controller. selectNode sends compiler variable nodes straight to selectVariable and passes every
 * other node to the inherited handling.
 */
package com.install4j.compilervariables;

import com.welneria.internal.gui.view.ViewSelectorItem;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.steps.common.tree.ConfigTreeNode;
import com.install4j.gui.views.components.configtree.ConfigTree;
import com.install4j.gui.views.components.variablechooser.common.VariablePage;
import com.install4j.gui.views.components.variablechooser.common.VariablesController;

import java.awt.Component;

/**
 * Controller that creates the compiler variables tree and page.
 */
public class CompilerVariablesManager extends VariablesController {
    public CompilerVariablesManager(ProjectContext contextKey, Component dialog, ViewSelectorItem operation) {
        super(contextKey, dialog, operation);
    }

    /**
     * Typed factory behind createTree; overriding it changes the tree that createTree returns.
     */
    protected CompilerVariablesTree createVariablesTree() {
        return new CompilerVariablesTree(this);
    }

    /**
     * Typed factory behind createPage; overriding it changes the page that createPage returns.
     */
    protected CompilerVariablesPage createVariablesPage() {
        return new CompilerVariablesPage(this);
    }

    @Override
    public void selectNode(ConfigTreeNode n) {
        // Compiler variable nodes select their variable directly; every other node goes to the
        // default handling.
        if (n instanceof CompilerVariableItem) {
            // The cast is safe because the instanceof check above has already passed.
            selectVariable(((CompilerVariableItem) n).getVariable());
        } else {
            super.selectNode(n);
        }
    }

    @Override
    protected VariablePage createPage() {
        return createVariablesPage();
    }

    @Override
    protected ConfigTree createTree() {
        return createVariablesTree();
    }
}
