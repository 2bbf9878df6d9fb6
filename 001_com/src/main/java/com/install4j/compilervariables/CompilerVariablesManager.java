package com.install4j.compilervariables;

import com.welneria.internal.gui.window.WindowOwner;
import com.welneria.internal.util.Cancelable;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.views.components.configtree.ConfigNode;
import com.install4j.gui.views.components.configtree.ConfigTree;
import com.install4j.gui.views.components.variablechooser.common.VariablePage;
import com.install4j.gui.views.components.variablechooser.common.VariablesController;

/**
 * Controller that creates the compiler variables tree and page.
 */
public class CompilerVariablesManager extends VariablesController {
    public CompilerVariablesManager(ProjectContext contextKey, WindowOwner dialog, Cancelable operation) {
        super(contextKey, dialog, operation);
    }

    protected CompilerVariablesTree createVariablesTree() {
        return new CompilerVariablesTree(this);
    }

    protected CompilerVariablesPage createVariablesPage() {
        return new CompilerVariablesPage(this);
    }

    @Override
    public void selectNode(ConfigNode n) {
        // Compiler variable nodes select their variable directly; every other node goes to the
        // default handling.
        if (n instanceof CompilerVariableItem) {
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
