/*
 * A wizard page that holds a single component tree panel and passes the wizard's lifecycle calls
 * on to it. createComponents builds the panel and layoutComponents puts it in one MigLayout cell
 * that grows both ways. refresh, setActive, saveConfiguration and stopEditing each call the base
 * class first and then the matching panel method.
 */
package com.install4j.files.steps;

import com.install4j.gui.steps.files.components.ComponentTree;
import com.install4j.gui.steps.files.components.ComponentTreePanel;
import com.install4j.steps.WizardStep;
import com.install4j.gui.ProjectContext;

import net.miginfocom.swing.MigLayout;

    public class ComponentsStep extends WizardStep {
    public final static String TITLE = "Installation Components";

    /**
     * Returned by getConceptId as this page's help concept.
     */
    private final static String FILE_GROUPS_HELP_KEY = "install4j.concepts.fileGroups";

    private ComponentTreePanel componentTree;

    public ComponentsStep(ProjectContext frame, boolean skippable) {
        super(frame, skippable);
    }

    public ComponentTree getTree() {
        // Casts whatever tree the panel returns, so a tree of any other type throws
        // ClassCastException here.
        return (ComponentTree) componentTree.getTree();
    }

    @Override
    protected void onEnter() {
    }

    @Override
    public void refresh() {
        super.refresh();
        componentTree.reload();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public String getDescription() {
        return "In this step, you can optionally define installation components that the user can choose for installation. " +
                "If you don't define any components, all files in the distribution tree will be installed. The component tree is drag-and-drop enabled.";
    }

    @Override
    protected void setActive(boolean active) {
        super.setActive(active);
        componentTree.setActive(active);
    }

    @Override
    public void saveConfiguration() {
        super.saveConfiguration();
        componentTree.save();
    }

    @Override
    public String getConceptId() {
        return FILE_GROUPS_HELP_KEY;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // layoutComponents, refresh, setActive, saveConfiguration and stopEditing all dereference
        // componentTree, so this method must have run before any of them.
        componentTree = new ComponentTreePanel(this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        setLayout(new MigLayout("insets 0", "[grow]", "[grow]"));
        add(componentTree, "grow");
    }

    @Override
    public void stopEditing() {
        super.stopEditing();
        getTree().stopEditing();
    }
}
