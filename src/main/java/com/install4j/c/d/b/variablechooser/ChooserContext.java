/*
 * Gives variable choosers the open project and, by default, a new VariableChoice for an owner
 * window and a variable kind; no dialog shows until the choice is run.
 */
package com.install4j.c.d.b.variablechooser;

import com.install4j.config.variable.VariableKind;
import com.install4j.dsl.annotations.BaseConfigProvider;
import com.install4j.gui.ProjectContext;

import java.awt.Window;

/**
 * What a variable chooser needs from its surroundings: the open project and a way to pick a
 * variable of one kind.
 */
public interface ChooserContext extends BaseConfigProvider {
    ProjectContext getProjectContext();

    default VariableChoice chooseVariable(Window owner, VariableKind kind) {
        return new VariableChoice(owner, kind, getProjectContext().getProject());
    }
}
