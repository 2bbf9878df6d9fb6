/*
 * A wizard page with a read-only results tree that fills the whole page. The tree is refreshed
 * when the page's active state changes while it is showing. It is also reloaded whenever the
 * global exclude suffixes in the project's file settings change. A config change listener moves
 * that property listener from the old project config to the new one, so it keeps following the
 * current project.
 */
package com.install4j.files.steps;

import com.install4j.gui.steps.files.results.ResultsTree;
import com.install4j.steps.WizardStep;
import com.install4j.gui.ProjectContext;
import com.install4j.config.ProjectConfig;

import java.beans.PropertyChangeListener;

import net.miginfocom.swing.MigLayout;

    public class ResultsStep extends WizardStep {

    public static final String TITLE = "View Results";

    private ResultsTree resultsTree;

    public ResultsStep(ProjectContext frame, boolean autoSkip) {
        super(frame, autoSkip);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public String getConceptId() {
        return DistributionTreeStep.FILES_HELP_KEY;
    }

    @Override
    public String getDescription() {
        return "In this step, you can check whether the definition of the " +
                "distribution tree is correct. The tree shows a read-only " +
                "representation of all distributed files. ";
    }

    @Override
    protected void setActive(boolean active) {
        super.setActive(active);
        // isShowing is true only while the page is part of a displayed Swing hierarchy, so a state
        // change on a hidden page triggers no refresh.
        if (isShowing())
            refresh();
    }

    @Override
    public void refresh() {
        super.refresh();
        resultsTree.refresh();
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        resultsTree = new ResultsTree(getFrame(), "Files in distribution tree:", true, false);
        // A single listener instance is kept so that the same object can later be removed from the
        // old settings and added to the new ones.
        final PropertyChangeListener listener = ev -> resultsTree.reload();

        getProjectConfig().getFileSettings().addChangeListener("globalExcludeSuffixes", listener);
        // re-register the listener when the project config is replaced
        getFrame().addConfigChangeListener(event -> {
            // When the new config is null, the listener is left where it is.
            if (event.getNewConfig() != null) {
                ((ProjectConfig) event.getOldConfig()).getFileSettings().removeChangeListener("globalExcludeSuffixes", listener);
                ((ProjectConfig) event.getNewConfig()).getFileSettings().addChangeListener("globalExcludeSuffixes", listener);
            }
        });
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        setLayout(new MigLayout("insets 0", "[grow]", "[grow]"));
        add(resultsTree, "grow");
    }
}
