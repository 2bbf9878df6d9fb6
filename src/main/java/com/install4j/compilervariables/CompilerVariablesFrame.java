/*
 * Editor window for compiler variables. It differs from the base VariablesFrame only in its
 * controller, which is a CompilerVariablesManager built from the window's project context and the
 * window itself.
 */
package com.install4j.compilervariables;

import com.welneria.internal.gui.BaseDialog;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.views.components.variablechooser.common.VariablesController;
import com.install4j.gui.views.components.variablechooser.common.VariablesFrame;

public class CompilerVariablesFrame extends VariablesFrame {
    public CompilerVariablesFrame(ProjectContext contextKey, BaseDialog chooserDialog) {
        super(contextKey, chooserDialog);
    }

    @Override
    protected VariablesController createController() {
        return new CompilerVariablesManager(getProjectContext(), null , this);
    }
}
