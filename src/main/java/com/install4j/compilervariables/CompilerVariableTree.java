/*
 * Builds the chooser tree of compiler variables shown by CompilerVariablesDialog. Unless only user
 * variables are wanted, buildTree first adds a system group and a group for the environment
 * variables of the running process. It then adds the project's own compiler variables under the
 * root, followed by a "Merged variables" group with one subgroup for each enabled merged project.
 * addTreeVariables recurses into each merged project's own merged projects, so nested merges
 * become nested groups. getGroupDescription supplies the help text for a group title.
 */
package com.install4j.compilervariables;

import com.welneria.internal.annotations.UiText;
import com.welneria.internal.gui.tree.ChooserNode;
import com.welneria.internal.gui.tree.GroupNode;
import com.welneria.internal.gui.tree.RootNode;
import com.install4j.config.ProjectConfig;
import com.install4j.config.VariableContext;
import com.install4j.config.settings.MergedProject;
import com.install4j.config.variable.VariableDescriptor;
import com.install4j.gui.views.components.variablechooser.VariableTree;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class CompilerVariableTree extends VariableTree {

    private static final String ENVIRONMENT_GROUP_NAME = "Environment variables";

    public CompilerVariableTree(CompilerVariablesDialog dialog) {
        super(dialog);
    }

    @Override
    protected void buildTree() {
        // In user-only mode, system and environment variables are skipped, leaving only the
        // variables of the project and of its merged projects.
        if (!isUserVariablesOnly()) {
            createSystemNode(VariableContext.SYSTEM_VARIABLE_NAMES);
            addEnvironmentVariables();
        }
        RootNode root = (RootNode) this.root;
        addConfigVariables(getProjectConfig(), root);
        // The merged group is built on its own first and is passed to createSubGroupNode only if
        // it got children, so an empty "Merged variables" group is never added.
        GroupNode mergedNode = new GroupNode("Merged variables", "");
        addTreeVariables(getProjectConfig(), mergedNode);
        if (mergedNode.getChildCount() > 0) {
            createSubGroupNode(mergedNode, root);
        }
    }

    private void addTreeVariables(ProjectConfig p, ChooserNode parent) {
        try {
            // A disabled merged project is skipped, together with everything merged beneath it.
            for (MergedProject runtime : p.getTemplates().getMergedProjects().getProjects()) {
                if (runtime.isEnabled()) {
                    GroupNode newNode = new GroupNode(runtime.getName(false), "");
                    ProjectConfig projectConfig = runtime.getProjectConfig();
                    addConfigVariables(projectConfig, newNode);
                    // Recursing first lets a group be kept when it has only subgroups. For
                    // example, a merged project with no variables whose own merged project has two
                    // variables keeps one group that holds that child's group.
                    addTreeVariables(projectConfig, newNode);
                    if (newNode.getChildCount() > 0) {
                        createSubGroupNode((ChooserNode) newNode, parent);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void addConfigVariables(ProjectConfig p, ChooserNode parent) {
        createVariableNodes(p.getTemplates().getCompilerVariables().getItems(), parent);
    }

    private void addEnvironmentVariables() {
        GroupNode environmentNode = createGroupNode(ENVIRONMENT_GROUP_NAME, (RootNode) root);
        for (String envVarName : System.getenv().keySet()) {
            // Each name gets the "env." prefix; for example, PATH becomes env.PATH.
            // CompilerVariablesDialog.getVariableValue uses this prefix to read the value from the
            // environment, and EnvironmentVariableItem strips it for display.
            createVariableNode(new EnvironmentVariableItem(new VariableDescriptor("env." + envVarName, "")), environmentNode);
        }
    }

    @UiText
    @NotNull
    @Override
    protected String getGroupDescription(String nodeTitle) {
        String description;
        // Titles must match exactly. Any other title, such as a merged project's name, gets an
        // empty description.
        switch (nodeTitle) {
            case "Machine-specific variables":
                description = "These compiler variables do not depend on the project configuration, but only on the build machine. They are replaced at compile-time, so they do not reflect properties at runtime.";
                break;
            case "Project-specific variables":
                description = "These compiler variables depend on your project configuration and have values that are valid outside of the context of compiling specific media files.";
                break;
            case "Media-specific variables":
                description = "These compiler variables depend on the properties of a media file and can only be used in a context where a media file is compiled.";
                break;
            case ENVIRONMENT_GROUP_NAME:
                description = "Environment variable values will be replaced at compile time and not at runtime.";
                break;
            case "System variables":
                description = "System variables are pre-defined. You can also add your own compiler variables by clicking on \"Edit\" in the top-right corner. User-defined compiler variables can be overridden externally and for each media file.";
                break;
            default:
                description = "";
                break;
        }
        return description;
    }
}
