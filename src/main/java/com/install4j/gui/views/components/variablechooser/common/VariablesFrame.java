/*
 * Dialog that hosts a variables controller supplied by the subclass, at a fixed size of 900 by
 * 600. Each time it is shown the controller reloads the variables, and OK saves them before the
 * base dialog handles OK.
 */
package com.install4j.gui.views.components.variablechooser.common;

import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.gui.view.ViewSelectorItem;
import com.install4j.gui.ProjectContext;

import javax.swing.JComponent;

/**
 * Window for editing variables, opened from a variable chooser dialog.
 */
public abstract class VariablesFrame extends BaseDialog implements ViewSelectorItem {
    private final ProjectContext context;
    private VariablesController controller;

    protected VariablesFrame(ProjectContext context, BaseDialog chooserDialog) {
        super(chooserDialog);
        // The context is assigned before initDialog, so anything initDialog calls already sees it
        // through getProjectContext.
        this.context = context;
        initDialog();
    }

    protected abstract VariablesController createController();

    public ProjectContext getProjectContext() {
        return context;
    }

    @Override
    protected String getTitleText() {
        return "Edit Variables";
    }

    @Override
    protected JComponent createCenterPanel() {
        // The controller is kept in a field because setVisible and doOk both use it later.
        controller = createController();
        return controller;
    }

    @Override
    protected int getFrameWidth() {
        return 900;
    }

    @Override
    protected int getFrameHeight() {
        return 600;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Reloading happens on every show, always passing false, so values changed while the
            // dialog was hidden appear; hiding does not load.
            controller.loadVariables(false);
        }
        super.setVisible(visible);
    }

    @Override
    protected void doOk() {
        // Saving comes before super.doOk so the variables are written before the base dialog
        // handles OK.
        controller.saveVariables();
        super.doOk();
    }

    public void disposeResources() {
        dispose();
    }
}
