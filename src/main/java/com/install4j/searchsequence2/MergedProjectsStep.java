/*
 * A wizard step that lets the user edit the list of projects merged into the current one.
 * createComponents builds the list panel, layoutComponents puts it in a single cell that fills the
 * step, and the panel is then filled from the config and read back on save. createComponents must
 * run before loading or saving, since both use the panel field it assigns.
 */
package com.install4j.searchsequence2;

import com.install4j.gui.ProjectContext;
import com.install4j.steps.WizardStep;
import com.install4j.gui.steps.general.merge.MergedProjectsPanel;

import net.miginfocom.swing.MigLayout;

public class MergedProjectsStep extends WizardStep {
    public static final String MERGED_PROJECTS_TITLE = "Merged Projects";
    private static final String MERGED_PROJECTS_HELP_TOPIC = "install4j.concepts.mergedProjects";

    private MergedProjectsPanel mergedProjectsPanel;


    public MergedProjectsStep(ProjectContext context, boolean ide) {
        super(context, ide);
    }

    @Override
    public String getTitle() {
        return MERGED_PROJECTS_TITLE;
    }

    @Override
    public String getDescription() {
        return "In this step, you can select other projects that should be merged into the current project. Some settings are merged automatically, screens and actions are merged manually on the Screens & Actions tab.";
    }

    @Override
    public String getConceptId() {
        return MERGED_PROJECTS_HELP_TOPIC;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        mergedProjectsPanel = new MergedProjectsPanel(this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // One column and one row, both growing with zero insets, so the panel alone takes the
        // whole step area.
        setLayout(new MigLayout("insets 0", "[grow]", "[grow]"));
        add(mergedProjectsPanel, "grow");
    }

    @Override
    protected void loadConfiguration(boolean firstTimeInSession) {
        super.loadConfiguration(firstTimeInSession);
        // Copies the config's merged project list into the panel; saveConfiguration writes the
        // panel's elements back through setProjects.
        mergedProjectsPanel.setElements(getConfig().getMergedProjects().getProjects());
    }

    @Override
    public void saveConfiguration() {
        super.saveConfiguration();
        getConfig().getMergedProjects().setProjects(mergedProjectsPanel.getElements());
    }
}
