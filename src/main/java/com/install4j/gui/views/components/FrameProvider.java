/*
 * Callers ask for the context each time they need it, so a lambda can supply it when asked.
 */
package com.install4j.gui.views.components;

import com.install4j.gui.ProjectContext;

/**
 * Supplies the project context of the window a component is shown in.
 */
@FunctionalInterface
public interface FrameProvider {
    ProjectContext getFrameContext();
}
