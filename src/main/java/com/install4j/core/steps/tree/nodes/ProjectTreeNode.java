/*
 * Wraps a ProjectConfig as the user object of a tree node. getProject casts that object back, and
 * toString gives the same label for every project.
 */
package com.install4j.core.steps.tree.nodes;

import com.install4j.config.ProjectConfig;
import com.install4j.gui.steps.common.tree.ConfigTreeNode;

/**
 * Root of the distribution tree: the installation directory of the project.
 */
public class ProjectTreeNode extends ConfigTreeNode {

    public ProjectTreeNode(ProjectConfig project) {
        super(project);
    }

    public ProjectConfig getProject() {
        return (ProjectConfig)getUserObject();
    }

    @Override
    public String toString() {
        return "Installation directory";
    }
}
