/*
 * Shows three saving-related checkboxes for the project's template config in a single section.
 * createComponents builds and names them, layoutComponents adds the title and the Saving Options
 * panel, and loadConfiguration binds each checkbox to its config getter and setter. Because
 * loadConfiguration uses the fields built in createComponents, that method must run first.
 */
package com.install4j.searchsequence2;

import com.welneria.internal.gui.HelpUtil;
import com.install4j.config.Install4JApplicationConfig;
import com.install4j.editor.binding.UndoableCheckBox;
import com.install4j.gui.ProjectContext;
import com.install4j.steps.WizardStep;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Step for project-file options that do not affect the generated installers. The three checkboxes
 * reach the config only through the setters bound in loadConfiguration, since there is no save
 * override.
 */
public class ProjectOptionsStep extends WizardStep {
    /**
     * Returned by getTitle. The three name constants below are passed to setName on the matching
     * checkboxes in createComponents.
     */
    public static final String PROJECT_OPTIONS_TITLE = "Project Options";
    public static final String ALL_PATHS_RELATIVE_CHECKBOX = "allPathsRelativeCheckBox";
    public static final String BACKUP_ON_SAVE_CHECKBOX = "backupOnSaveCheckBox";
    public static final String AUTO_SAVE_CHECKBOX = "autoSaveCheckBox";

    /**
     * Each field is null until createComponents runs.
     */
    private UndoableCheckBox allPathsRelativeCheckBox;
    private UndoableCheckBox backupOnSaveCheckBox;
    private UndoableCheckBox autoSaveCheckBox;

    public ProjectOptionsStep(ProjectContext context, boolean ide) {
        super(context, ide);
    }

    @Override
    public String getTitle() {
        return PROJECT_OPTIONS_TITLE;
    }

    @Override
    public String getDescription() {
        return "In this step, you can configure a number of project options that are not related to the generated installers.";
    }

    @Override
    protected void loadConfiguration(boolean firstTime) {
        // firstTime is only forwarded, so all three bindings are redone on every load, whatever
        // its value.
        super.loadConfiguration(firstTime);

        // Comes from the same source of template config as MediaFileOptionsStep's load, so both
        // steps bind to one config object per project.
        final Install4JApplicationConfig config = getFrame().getProject().getTemplates();
        allPathsRelativeCheckBox.bind(config::isAllPathsRelative, config::setAllPathsRelative);
        backupOnSaveCheckBox.bind(config::isBackupOnSave, config::setBackupOnSave);
        autoSaveCheckBox.bind(config::isAutoSave, config::setAutoSave);
    }

    @Override
    protected boolean hasNavigationButtons() {
        // Returns false, so this step, like MediaFileOptionsStep, asks for no navigation buttons.
        return false;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // Each checkbox gets its label, this step and the frame, and is then named from its
        // constant.
        allPathsRelativeCheckBox = new UndoableCheckBox("Make all paths relative when saving the project file", this, getFrame());
        allPathsRelativeCheckBox.setName(ALL_PATHS_RELATIVE_CHECKBOX);

        backupOnSaveCheckBox = new UndoableCheckBox("Create backup files when saving", this, getFrame());
        backupOnSaveCheckBox.setName(BACKUP_ON_SAVE_CHECKBOX);

        // The five-minute interval appears in this label and again in the help text below. Keep
        // both in step if the interval changes.
        autoSaveCheckBox = new UndoableCheckBox("Auto save every 5 minutes", this, getFrame());
        autoSaveCheckBox.setName(AUTO_SAVE_CHECKBOX);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        // The title is added before the single section panel so that it appears above it.
        addTitle();
        add(createSavingOptionsPanel());
    }

    private JPanel createSavingOptionsPanel() {
        JPanel panel = createSectionPanel("Saving Options");
        // One growing column. "wrap" puts each checkbox on its own row.
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        // Each checkbox is added with its own help text and no layout constraint, so the wrap
        // layout places it on a row of its own in the order added.
        HelpUtil.addWithHelp(allPathsRelativeCheckBox, panel,
                "<p>If selected, install4j will try to convert all absolute paths " +
                        " to relative paths when saving the project file. Relative paths are always interpreted <b>relative to the project file</b>.</p>" +
                        "<p>If you save your project under a different path, all relative paths will be adjusted accordingly.</p>" +
                        "<p>For cross platform usage of a single project file enabling this option is highly recommended, because file system roots are inherently incompatible across platforms.</p>");

        HelpUtil.addWithHelp(backupOnSaveCheckBox, panel,
                "If selected, install4j will create a backup copy of existing project files by appending <tt>~</tt> to the file name.");

        HelpUtil.addWithHelp(autoSaveCheckBox, panel,
                "<p>If selected, install4j will save your project file every 5 minutes.</p>" +
                        "<p>Note that if the project has never been saved before, no auto save operation will be attempted.</p>");

        return panel;
    }
}
