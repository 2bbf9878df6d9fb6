/*
 * Chooser item for a single environment variable. It shows the runtime environment icon and a
 * description saying that the value is replaced at compile time.
 */
package com.install4j.compilervariables;

import com.welneria.internal.annotations.UiText;
import com.install4j.config.variable.VariableInfo;
import com.install4j.config.variable.VariableKind;
import com.install4j.gui.views.components.variablechooser.VariableItem;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class EnvironmentVariableItem extends VariableItem {

    public EnvironmentVariableItem(VariableInfo vi) {
        super(vi);
    }

    @Override
    public String toString() {
        // Removes the four-character "env." prefix that CompilerVariableTree adds; for example,
        // "env.PATH" is shown as "PATH". The name is expected to begin with that prefix.
        return super.toString().substring("env.".length());
    }

    @Override
    public Icon getIcon() {
        return VariableKind.RUNTIME_ENVIRONMENT.getIconImage();
    }

    @UiText
    @NotNull
    @Override
    public String getDescription() {
        return "The environment variable value will be replaced at compile time and not at runtime.";
    }
    
}
