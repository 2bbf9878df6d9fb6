/*
 * Variable chooser dialog for compiler variables. It builds a CompilerVariableTree, works out the
 * values to display and opens a CompilerVariablesFrame when the user edits. Names starting with
 * "env." are looked up in the process environment; all other names are resolved from the project
 * configuration. After an edit that is not canceled, the variables are reloaded and the frame is
 * refreshed.
 */
package com.install4j.compilervariables;

import com.welneria.internal.gui.tree.StyledTree;
import com.install4j.config.variable.VariableKind;
import com.install4j.dsl.annotations.ProjectException;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.views.components.variablechooser.VariableChooserDialog;

import java.awt.Window;
import java.util.Objects;

public class CompilerVariablesDialog extends VariableChooserDialog {
    /**
     * Editor window created on the first edit and reused after that. disposeResources releases it
     * along with this dialog.
     */
    private CompilerVariablesFrame dialog;

    public CompilerVariablesDialog(Window owner, ProjectContext contextKey) {
        super(owner, contextKey);
    }

    @Override
    protected VariableKind getVariableKind() {
        return VariableKind.COMPILER;
    }

    @Override
    protected String getVariableValue(String value) {
        // For example, "env.HOME" looks up HOME. An unset variable gives an empty string rather
        // than null.
        if (value.startsWith("env.")) {
            return Objects.requireNonNullElse(System.getenv(value.substring("env.".length())),"");
        } else {
            try {
                return getFrame().getProjectConfig().getVariables().getValue("", value);
            } catch (ProjectException e) {
                return "";
            }
        }
    }

    @Override
    protected StyledTree createTree() {
        return new CompilerVariableTree(this);
    }

    @Override
    protected boolean isEditable() {
        return true;
    }

    @Override
    protected boolean isValueDisplayed() {
        return true;
    }

    @Override
    protected void editVariables() {
        if (dialog == null) {
            dialog = new CompilerVariablesFrame(getFrame(), this);
        }
        dialog.setVisible(true);
        // Variables are reloaded only after a confirmed edit, so canceling leaves the shown tree
        // as it was.
        if (!dialog.isCanceled()) {
            reloadVariables();
            // Steps that show the variables, such as the compiler variables step, read them again.
            getFrame().refresh();
        }
    }

    @Override
    public void disposeResources() {
        super.disposeResources();
        if (dialog != null) {
            dialog.disposeResources();
        }
    }
}
