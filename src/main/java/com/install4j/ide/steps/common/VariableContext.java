/*
 * Lets a field ask for its project lazily; VariableTextField calls it each time its editor opens.
 */
package com.install4j.ide.steps.common;

import com.install4j.gui.ProjectContext;

/**
 * Supplies the project whose variables a field offers; read each time it is needed.
 */
@FunctionalInterface
public interface VariableContext {
    ProjectContext getProject();
}
