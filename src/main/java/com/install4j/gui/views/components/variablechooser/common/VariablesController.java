/*
 * Base controller that keeps a tree of variables and an editing page in step, passing loading and
 * saving to the tree and the display of a selection to the page. A load reloads the tree and shows
 * the page's overview, a save ends editing on the page before the tree writes its nodes, and
 * activate redisplays the variable currently shown.
 */
package com.install4j.gui.views.components.variablechooser.common;

import com.welneria.internal.gui.view.ViewSelectorItem;
import com.install4j.config.variable.Variable;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.views.components.configtree.ConfigController;

import java.awt.Component;

/**
 * Tree of the project's variables of one kind with the page that edits the selected variable.
 * Changes go straight to the project, with undo.
 */
public abstract class VariablesController extends ConfigController {

    protected VariablesController(ProjectContext context, Component owner, ViewSelectorItem viewItem) {
        super(context, owner, viewItem);
    }

    /**
     * Fills the tree from the project; firstTime is true for the first load in a session.
     */
    public void loadVariables(boolean firstTime) {
        getTreeComponent().reload();
        getPage().showOverview();
    }

    public void saveVariables() {
        // Editing ends first so a value still being typed is handed over before the tree writes
        // its nodes.
        getPage().stopEditing();
        getTreeComponent().saveNodes();
    }

    /**
     * Shows the current values again, since other views may have changed them.
     */
    @SuppressWarnings("unchecked")
    public void activate() {
        VariablePage page = (VariablePage)getPage();
        // Setting the same variable again redraws its values; nothing happens when no variable is
        // shown or no node is selected.
        if (page.getVariable() != null && getTreeComponent().getSelectedNode() != null) {
            page.setVariable(page.getVariable());
        }
    }

    @SuppressWarnings("unchecked")
    public void selectVariable(Variable variable) {
        ((VariablePage)getPage()).setVariable(variable);
    }
}
