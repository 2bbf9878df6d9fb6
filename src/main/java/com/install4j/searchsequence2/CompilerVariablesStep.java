/*
 * Wizard step that hosts a compiler variables manager filling the whole step, and passes the
 * step's lifecycle on to it: loading and saving the configuration, entering the step and stopping
 * edits. createComponents must have run before any of these calls, because each of them uses the
 * manager that it creates.
 */
package com.install4j.searchsequence2;

import com.install4j.gui.ProjectContext;
import com.install4j.steps.WizardStep;
import com.install4j.compilervariables.CompilerVariablesManager;
import com.install4j.compilervariables.CompilerVariablesTree;

import net.miginfocom.swing.MigLayout;

public class CompilerVariablesStep extends WizardStep {
    public static final String TITLE = "Compiler Variables";
    private static final String HELP_ID = "install4j.concepts.variables";

    private CompilerVariablesManager variablesPanel;

    public CompilerVariablesStep(ProjectContext frame, boolean supported) {
        super(frame, supported);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public String getDescription() {
        return "install4j provides a number of predefined compiler variables. " +
                "In this step, you can define your own compiler variables. Compiler " +
                "variables can be used in many places in the install4j GUI to customize " +
                "your build process.";
    }

    @Override
    protected void loadConfiguration(boolean supported) {
        super.loadConfiguration(supported);
        variablesPanel.loadVariables(supported);
    }

    @Override
    public void saveConfiguration() {
        super.saveConfiguration();
        variablesPanel.saveVariables();
    }

    @Override
    public String getConceptId() {
        return HELP_ID;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        variablesPanel = new CompilerVariablesManager(getFrame(), this, this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // One growing column and two rows, of which only the first grows; the manager occupies
        // that first row.
        setLayout(new MigLayout("insets 0", "[grow]", "[grow][]"));
        add(variablesPanel, "grow");
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // activate runs after the base class onEnter, each time the step is entered.
        variablesPanel.activate();
    }

    @Override
    public void stopEditing() {
        // Ends the base step's editing first and then any open edit in the variables tree; the
        // cast requires the manager's tree component to be a CompilerVariablesTree.
        super.stopEditing();
        ((CompilerVariablesTree) variablesPanel.getTreeComponent()).stopEditing();
    }
}
