/*
 * Builds a step lazily and switches its active sub-step. The first call to lateInit runs
 * createComponents, where subclasses call addSubStep, then layoutComponents, which turns the
 * collected sub-steps into tabs, then addListeners, which hooks up the tabs. That order matters
 * because the tabs are made from the sub-step list, and the listener needs the tabbed pane.
 * Showing, leaving or switching tabs goes through showSubStep, which deactivates the previous
 * sub-step and activates the new one. Validation and saving pass over only the sub-steps that have
 * been built.
 */
package com.install4j.steps;

import com.install4j.gui.ProjectContext;
import com.welneria.internal.gui.view.ViewSelectorItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;

/**
 * A top-level step of the main window, such as General Settings or Build. Its content is either
 * its own components or the sub-steps added in createComponents, which are shown as tabs.
 */
public abstract class AbstractStep extends JPanel implements ViewSelectorItem {
    /**
     * The shared project context; sub-steps are registered with it in addSubStep.
     */
    private final ProjectContext frame;
    private final List<WizardStep> subSteps = new ArrayList<>();
    /**
     * Stays null when the step has no sub-steps, which is why addListeners and getSelectedSubStep
     * check it.
     */
    private JTabbedPane tabbedPane;
    /**
     * The sub-step last made active, kept so showSubStep can deactivate it when another one is
     * shown or the step is left.
     */
    private WizardStep activeSubStep;
    private boolean initialized;
    /**
     * Set only by onNavigate(false), so initialize does its work until the step is first shown and
     * does nothing after that.
     */
    private boolean loaded;

    public AbstractStep(@NotNull ProjectContext frame) {
        this.frame = frame;
    }

    /**
     * The path of a sub-step as it is named in messages, such as "General Settings->JRE Bundles".
     */
    @NotNull
    public static String getStepPath(@NotNull String stepTitle, @NotNull String subStepTitle) {
        return stepTitle + "->" + subStepTitle;
    }

    @NotNull
    public ProjectContext getFrame() {
        return frame;
    }

    @Override
    public abstract String getTitle();

    public String getDescription() {
        return null;
    }

    /**
     * The id of the help topic for this step, or null.
     */
    public String getConceptId() {
        return null;
    }

    @NotNull
    protected abstract String getIconName(boolean large);

    @NotNull
    protected abstract Color getColor();

    /**
     * The sub-steps, as the children of this step in the navigation tree. They are added in
     * createComponents, so this initializes the step.
     */
    @NotNull
    @Override
    public List<WizardStep> getChildren() {
        // Sub-steps are only collected in createComponents, so without lateInit this list would
        // still be empty.
        lateInit();
        return subSteps;
    }

    /**
     * Adds a sub-step, created embedded in this step, followed by the steps it registered as next
     * steps.
     */
    protected void addSubStep(@NotNull WizardStep.Factory factory) {
        // Passing true creates the sub-step as embedded, so it has no navigation buttons and no
        // title of its own.
        WizardStep subStep = factory.create(true);
        subSteps.add(subStep);
        frame.addStep(subStep, subStep.getTitle());
        // Depth-first recursion keeps the registration order: if A registers B and B registers C,
        // the list and the tabs read A, B, C.
        for (WizardStep.Factory nextStep : subStep.getNextSteps()) {
            addSubStep(nextStep);
        }
    }

    /**
     * Creates the components, lays them out and adds the listeners, once.
     */
    public void lateInit() {
        if (!initialized) {
            // The flag is set before the build steps run, so a nested call such as getChildren
            // made from createComponents returns at once instead of building twice.
            initialized = true;
            createComponents();
            layoutComponents();
            addListeners();
        }
    }

    /**
     * Builds the step and loads it from the project as showing it does, for a caller that uses a
     * step the window has not shown yet.
     */
    public void initialize() {
        if (!loaded) {
            // Showing builds the step and activates its selected sub-step, which loads it. Leaving
            // then deactivates that sub-step, which saves it, so the step ends up built with no
            // sub-step active.
            onNavigate(false);
            onNavigate(true);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    protected void createComponents() {
    }

    protected void layoutComponents() {
        // A step without sub-steps lays itself out in its subclass, and tabbedPane stays null.
        if (!subSteps.isEmpty()) {
            tabbedPane = new JTabbedPane();
            for (WizardStep subStep : subSteps) {
                // Tab i holds subSteps.get(i); getSelectedSubStep and selectSubStep rely on these
                // indexes matching.
                tabbedPane.addTab(subStep.getTitle(), subStep.needsScrollPane() ? new JScrollPane(subStep) : subStep);
            }
            setLayout(new BorderLayout());
            add(tabbedPane, BorderLayout.CENTER);
        }
    }

    protected void addListeners() {
        if (tabbedPane != null) {
            // Switching tabs deactivates the old sub-step, which saves it, and activates the new
            // one.
            tabbedPane.addChangeListener(e -> showSubStep(getSelectedSubStep()));
        }
    }

    /**
     * Called when the main window shows this step (false) or leaves it (true).
     */
    protected void onNavigate(boolean navigateAway) {
        if (!navigateAway) {
            lateInit();
            loaded = true;
        }
        // Leaving passes null, so the active sub-step is deactivated and none stays active.
        showSubStep(navigateAway ? null : getSelectedSubStep());
    }

    /**
     * Called after a project was opened or reverted: reloads the sub-steps that were shown.
     */
    public void loadSelectedItems() {
        for (WizardStep subStep : subSteps) {
            subStep.reload();
        }
    }

    /**
     * Checks the sub-steps in order and selects the first one whose input is not valid.
     */
    public boolean validateInput() {
        for (WizardStep subStep : subSteps) {
            // A sub-step that was never built has no input to check, so it is skipped. The first
            // failure in list order is selected, and later sub-steps are not checked.
            if (subStep.isInitialized() && !subStep.validateInput()) {
                selectSubStep(subStep);
                return false;
            }
        }
        return true;
    }

    public void saveConfiguration() {
        for (WizardStep subStep : subSteps) {
            if (subStep.isInitialized()) {
                subStep.saveConfiguration();
            }
        }
    }

    /**
     * Enables or disables the components and everything they contain.
     */
    protected static void setComponentsEnabled(Component[] components, boolean enabled) {
        for (Component component : components) {
            component.setEnabled(enabled);
            // Recursion reaches nested containers, so every descendant is switched, not just the
            // top-level components.
            if (component instanceof Container container) {
                setComponentsEnabled(container.getComponents(), enabled);
            }
        }
    }

    public WizardStep getSelectedSubStep() {
        // The selected index is -1 when there are no tabs, which also gives null.
        return tabbedPane == null || tabbedPane.getSelectedIndex() < 0 ? null : subSteps.get(tabbedPane.getSelectedIndex());
    }

    public void selectSubStep(@NotNull WizardStep subStep) {
        lateInit();
        // lateInit makes sure the tabs exist; changing the selection fires the change listener,
        // which activates the chosen sub-step.
        tabbedPane.setSelectedIndex(subSteps.indexOf(subStep));
    }

    private void showSubStep(WizardStep subStep) {
        // Reselecting the current sub-step is skipped here, so it is not deactivated and saved
        // just to be activated again.
        if (activeSubStep != null && activeSubStep != subStep) {
            activeSubStep.setActive(false);
        }
        activeSubStep = subStep;
        if (subStep != null) {
            subStep.setActive(true);
        }
    }
}
