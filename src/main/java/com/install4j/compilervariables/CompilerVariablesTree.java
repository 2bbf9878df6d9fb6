/*
 * Editable tree of the project's compiler variables, filling in the compiler-specific parts of the
 * generic variables tree. These parts are the variable list from the project templates, a
 * CompilerVariableTreeModel, the system variable names, the add action, the transfer flavor name
 * and the undo texts. New variables are PlatformVariable objects of the current project. The
 * container the base class edits is the same list that getVariables returns.
 */
package com.install4j.compilervariables;

import com.install4j.config.VariableContext;
import com.install4j.config.variable.PlatformVariable;
import com.install4j.config.variable.Variable;
import com.install4j.config.variable.VariableContainer;
import com.install4j.config.variable.VariableKind;
import com.install4j.config.variable.VariableList;
import com.install4j.gui.views.components.configtree.ConfigController;
import com.install4j.gui.steps.common.nodes.FolderTreeNode;
import com.install4j.gui.steps.common.tree.ConfigTreeModel;
import com.install4j.gui.steps.common.tree.ConfigTreeNode;
import com.install4j.gui.views.components.configtree.actions.AddContentAction;
import com.install4j.gui.views.components.configtree.actions.NewContentAction;
import com.install4j.gui.views.components.variablechooser.common.VariablesTree;

import java.util.List;

public class CompilerVariablesTree extends VariablesTree {

    public CompilerVariablesTree(ConfigController controller) {
        super(controller);
    }

    @Override
    public VariableKind getVariableKind() {
        return VariableKind.COMPILER;
    }

    /**
     * Read from the frame's project on every call, so it always reflects the currently loaded
     * project.
     */
    public VariableList getVariables() {
        return getFrame().getProject().getTemplates().getCompilerVariables();
    }

    @Override
    protected ConfigTreeModel createTreeModel() {
        return new CompilerVariableTreeModel(this);
    }

    /**
     * The same system variable name list that CompilerVariableTree shows as its system group.
     */
    @Override
    protected List<String> getReservedNames() {
        return VariableContext.SYSTEM_VARIABLE_NAMES;
    }

    @Override
    protected NewContentAction createNewContentAction() {
        return new CreateCompilerVariableAction(this);
    }

    @Override
    protected String getDataFlavorName() {
        return "compilerVariables";
    }

    @Override
    protected String getUndoAddedFolderText(FolderTreeNode node) {
        return "Added compiler variables folder";
    }

    @Override
    protected String getUndoAddedText(ConfigTreeNode node) {
        return "Added compiler variable";
    }

    @Override
    protected String getUndoRenameFolderText(ConfigTreeNode node) {
        return "Edited compiler variable folder name";
    }

    @Override
    protected String getUndoRenameText(ConfigTreeNode node) {
        return "Edited compiler variable";
    }

    @Override
    protected String getUndoRemovedText(int nodeCount) {
        // The count chooses the wording. For example, 3 gives "Removed 3 compiler variable nodes",
        // while 1 or 0 give the singular text. The pasted and dragged texts follow the same rule.
        return nodeCount > 1 ? "Removed " + nodeCount + " compiler variable nodes" : "Removed compiler variable node";
    }

    @Override
    protected String getUndoPastedText(int nodeCount) {
        return nodeCount > 1 ? "Pasted " + nodeCount + " compiler variable nodes" : "Pasted compiler variable node";
    }

    @Override
    protected String getUndoDraggedText(int nodeCount) {
        return nodeCount > 1 ? "Dragged " + nodeCount + " compiler variable nodes" : "Dragged compiler variable node";
    }

    /**
     * Ties the new variable to the frame's current project.
     */
    protected PlatformVariable createVariableConfig() {
        return new PlatformVariable(getFrame().getProject());
    }

    @Override
    protected Variable createVariable() {
        return createVariableConfig();
    }

    @Override
    public VariableContainer getVariableContainer() {
        return getVariables();
    }

    /**
     * Add action carrying compiler-variable labels; its behaviour comes from AddContentAction.
     */
    private static class CreateCompilerVariableAction extends AddContentAction {
        public CreateCompilerVariableAction(CompilerVariablesTree tree) {
            super(tree);
            setLocalizedName("Add Compiler Variable");
            putValue(SHORT_DESCRIPTION, "Add a compiler variable to the tree of compiler variables");
        }
    }
}
