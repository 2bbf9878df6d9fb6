/*
 * A list editor for MergedProject entries on a wizard step. Add opens a file chooser in the
 * frame's base directory and appends an entry for the chosen path. Edit shows check boxes for the
 * selected entry and writes them back only on OK. Every change goes through modified to the owning
 * step.
 */
package com.install4j.gui.steps.general.merge;

import com.install4j.config.settings.MergedProject;
import com.install4j.steps.WizardStep;
import com.welneria.internal.gui.list.StyledElementRenderer;
import com.welneria.internal.gui.selector.list.ListSelector;

import java.io.File;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * List of the projects merged into the current one. Added projects are chosen as project files;
 * editing a row sets its merge options.
 */
public class MergedProjectsPanel extends ListSelector<MergedProject> {
    /**
     * The owning step supplies the frame, the project config and the modified notification.
     */
    private final WizardStep step;

    public MergedProjectsPanel(WizardStep step) {
        super(step);
        this.step = step;
    }

    @Override
    protected StyledElementRenderer createCellRenderer() {
        return new StyledElementRenderer() {
            @Override
            protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
                MergedProject project = (MergedProject)value;
                // Each row shows the project file path, with the suffix " (disabled)" when the
                // entry is turned off.
                setText(project.getProjectFile() + (project.isEnabled() ? "" : " (disabled)"));
            }
        };
    }

    @Override
    protected void doAdd() {
        // A cancelled chooser adds nothing and does not mark the step modified.
        JFileChooser chooser = new JFileChooser(step.getFrame().getBaseDirectory());
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            // The new entry is created with the step's project config. Only its file path is set
            // here; its merge options keep MergedProject's defaults.
            MergedProject project = new MergedProject(step.getProjectConfig());
            project.setProjectFile(file.getPath());
            addElement(project);
            // The appended row becomes the selection, so a following Edit acts on it.
            selectLast();
            modified();
        }
    }

    @Override
    protected boolean isEditSupported() {
        return true;
    }

    /**
     * Shows the merge options of the selected project; OK keeps them.
     */
    @Override
    protected void doEdit() {
        MergedProject project = getSingleSelectedElement();
        // Edit does nothing unless exactly one element is selected.
        if (project == null) {
            return;
        }
        // Each check box starts from the entry's current value, so pressing OK without changes
        // writes the same values back.
        JCheckBox enabled = new JCheckBox("Enabled", project.isEnabled());
        JCheckBox files = new JCheckBox("Merge files", project.isMergeFiles());
        JCheckBox launchers = new JCheckBox("Merge launchers", project.isMergeLaunchers());
        JCheckBox applications = new JCheckBox("Merge installer applications", project.isMergeInstallerApplications());
        JCheckBox styles = new JCheckBox("Merge styles", project.isMergeStyles());
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap"));
        panel.add(new JLabel(project.getProjectFile()), "gapbottom para");
        for (JCheckBox checkBox : List.of(enabled, files, launchers, applications, styles)) {
            panel.add(checkBox);
        }
        if (JOptionPane.showConfirmDialog(this, panel, "Merged Project", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            project.setEnabled(enabled.isSelected());
            project.setMergeFiles(files.isSelected());
            project.setMergeLaunchers(launchers.isSelected());
            project.setMergeInstallerApplications(applications.isSelected());
            project.setMergeStyles(styles.isSelected());
            // repaint redraws the rows, since the renderer reads the enabled flag each time a row
            // is painted.
            repaint();
            modified();
        }
    }

    /**
     * Overriding modified routes list changes made by ListSelector and by this class to the step.
     */
    @Override
    public void modified() {
        step.modified();
    }
}
