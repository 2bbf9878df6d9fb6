/*
 * Wraps one PlatformVariable as a tree node, so the compiler variable tree model can show it and
 * give it back.
 */
package com.install4j.compilervariables;

import com.install4j.config.variable.PlatformVariable;
import com.install4j.gui.views.components.variablechooser.common.VariableNode;

public class CompilerVariableItem extends VariableNode<PlatformVariable> {
    public CompilerVariableItem(PlatformVariable configEntity) {
        super(configEntity);
    }
}
