/*
 * A settings page that is built once and loaded once. Subclass constructors call setupStep, whose
 * initialize hook registers follow-up pages with addNextStep; AbstractStep.addSubStep reads these
 * right after create. Showing the page calls setActive(true), which runs lateInit and then
 * onEnter; hiding it calls setActive(false), which saves. saveConfiguration first commits pending
 * edits through stopEditing, and fireSettingsChanged saves and marks the project modified in that
 * order.
 */
package com.install4j.steps;

import com.install4j.config.Install4JApplicationConfig;
import com.install4j.config.ProjectConfig;
import com.install4j.editor.binding.BoundTextField;
import com.install4j.editor.binding.UndoableBindings;
import com.install4j.gui.ProjectContext;
import com.welneria.internal.gui.view.ViewSelectorItem;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;

/**
 * A sub-step of a top-level step: one page of settings. Its components are created on first use
 * (lateInit), then the page is loaded from the project with loadConfiguration, checked with
 * validateInput and written back with saveConfiguration.
 */
public abstract class WizardStep extends JPanel implements ViewSelectorItem {

    /**
     * Creates a sub-step; embedded is true when it is shown inside a top-level step of the main
     * window rather than on its own with navigation buttons.
     */
    public interface Factory {
        WizardStep create(boolean embedded);
    }

    private final ProjectContext frame;
    /**
     * Decides whether the page has navigation buttons and whether addTitle draws a title.
     */
    private final boolean embedded;
    private boolean initialized;
    /**
     * Set only after the first loadConfiguration; later loads come through reload.
     */
    private boolean loaded;
    /**
     * Filled in initialize; the parent creates these pages right after this one.
     */
    private final List<Factory> nextSteps = new ArrayList<>();

    public WizardStep(@NotNull ProjectContext frame, boolean embedded) {
        this.frame = frame;
        this.embedded = embedded;
    }

    @NotNull
    /**
     * Called from the constructor of steps that register next steps in initialize.
     */
    protected void setupStep(boolean embedded) {
        // Must run in the constructor, because the parent reads getNextSteps straight after the
        // factory returns.
        initialize();
    }

    protected void initialize() {
    }

    /**
     * Registers a step that the parent step shows right after this one.
     */
    protected void addNextStep(@NotNull Factory factory) {
        nextSteps.add(factory);
    }

    public List<Factory> getNextSteps() {
        return nextSteps;
    }

    public ProjectContext getFrame() {
        return frame;
    }

    public Install4JApplicationConfig getConfig() {
        return frame.getProject().getTemplates();
    }

    public ProjectConfig getProjectConfig() {
        return frame.getProject();
    }

    public boolean isEmbedded() {
        return embedded;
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

    /**
     * Creates the components, lays them out and loads the configuration, once.
     */
    public void lateInit() {
        if (!initialized) {
            // Set before building, so a nested lateInit does not build a second time.
            initialized = true;
            createComponents();
            layoutComponents();
            addListeners();
            // Components must exist before they are laid out, given listeners or bound to
            // shortcuts.
            bindShortcuts();
        }
        // The first load passes true and sets loaded afterwards, so if loadConfiguration throws,
        // the next lateInit tries again.
        if (!loaded) {
            loadConfiguration(true);
            loaded = true;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    protected void createComponents() {
    }

    protected void layoutComponents() {
    }

    protected void addListeners() {
    }

    /**
     * Registers the step's keyboard shortcuts on its components.
     */
    protected void bindShortcuts() {
    }

    /**
     * Binds the components to the current project. firstTimeInSession is false when a project is
     * loaded again into a step that showed one before.
     */
    protected void loadConfiguration(boolean firstTimeInSession) {
    }

    /**
     * Loads the configuration again, for example after another project was opened.
     */
    public void reload() {
        // A page that was never built is skipped; it loads the current project when it is first
        // shown.
        if (initialized) {
            loadConfiguration(false);
        }
    }

    public void saveConfiguration() {
        if (initialized) {
            stopEditing();
        }
    }

    /**
     * Returns false and shows an error if the input of this step is not complete.
     */
    public boolean validateInput() {
        return true;
    }

    /**
     * Called when the step is shown (true) or hidden (false).
     */
    protected void setActive(boolean active) {
        if (active) {
            // Calling this on every show costs nothing after the first, because both flags are
            // already set.
            lateInit();
            onEnter();
        } else if (initialized) {
            saveConfiguration();
        }
    }

    /**
     * Called each time the step is shown, after its components exist.
     */
    protected void onEnter() {
    }

    public void refresh() {
    }

    /**
     * Commits a pending cell or text edit.
     */
    public void stopEditing() {
    }

    /**
     * Called after the step changed the configuration; marks the project changed.
     */
    public void modified() {
        frame.setModified(true);
    }

    /**
     * Takes a change made by the step's own components into the project at once.
     */
    protected void fireSettingsChanged() {
        // The page is saved first, so the project already holds the new values when it is marked
        // modified.
        saveConfiguration();
        modified();
    }

    protected boolean hasNavigationButtons() {
        return !embedded;
    }

    protected boolean needsScrollPane() {
        return true;
    }

    /**
     * Whether a key store that the step leaves unchosen falls back to a default one. The code
     * signing steps have none, so they ask for the key store.
     */
    protected boolean isUsingKeystoreDefault() {
        return true;
    }

    /**
     * True if the step can be left without completing it.
     */
    protected boolean isSkippable() {
        return false;
    }

    public String getViewTitle() {
        return getTitle();
    }

    /**
     * Shows the message and moves the focus to the component with the wrong input.
     */
    public void showError(String message, JComponent component) {
        // The dialog is titled with the page title; a null component leaves the focus where it is.
        JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
        if (component != null) {
            component.requestFocusInWindow();
        }
    }

    /**
     * Lays out the sections that follow in one column, each as wide as the step.
     */
    protected void prepareLayout() {
        // "wrap 1" puts one component in each row, "fillx" fills the width, and "[grow,fill]"
        // stretches the single column.
        setLayout(new MigLayout("wrap 1, fillx", "[grow,fill]"));
    }

    /**
     * Like prepareLayout, with the step's title on top when the step is shown on its own.
     */
    protected void addTitle() {
        prepareLayout();
        if (!isEmbedded()) {
            JLabel title = new JLabel(getTitle());
            title.setFont(title.getFont().deriveFont(Font.BOLD));
            add(title);
        }
    }

    /**
     * A panel with a titled border for one group of settings.
     */
    protected JPanel createSectionPanel(String title) {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder(title));
        return panel;
    }

    /**
     * The component to lay out for a bound text field: the field itself, which commits its text
     * to the project on every change.
     */
    protected JComponent changedText(BoundTextField textField) {
        return textField;
    }

    /**
     * Adds a row of label, field and example to a panel with three columns; the label of a
     * required field is bold, and only a growing field fills its column.
     */
    protected void addTextField(String label, String example, JComponent field, JPanel panel, boolean required, boolean grow, String toolTip) {
        // A label that already ends with a colon, as from UndoableBindings.withColon, keeps it.
        UndoableBindings.setSubject(label, field);
        JLabel labelComponent = new JLabel(label.endsWith(":") ? label : label + ":");
        if (required) {
            labelComponent.setFont(labelComponent.getFont().deriveFont(Font.BOLD));
        }
        labelComponent.setLabelFor(field);
        // The "<html>" prefix makes Swing render the tooltip as HTML; the label and the field show
        // the same text.
        labelComponent.setToolTipText("<html>" + toolTip);
        field.setToolTipText("<html>" + toolTip);
        panel.add(labelComponent);
        // Only a growing field gets "growx"; other fields keep their preferred width.
        panel.add(field, grow ? "growx" : "");
        // "wrap" ends the row after the example, so each call fills one row of three cells.
        panel.add(new JLabel(example), "wrap");
    }
}
