package com.install4j.gui.steps.general.merge;

import com.install4j.config.settings.MergedProject;
import com.install4j.steps.WizardStep;
import com.welneria.internal.gui.list.StyledElementRenderer;
import com.welneria.internal.gui.selector.list.ListSelector;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JList;

/**
 * List of the projects merged into the current one. Added projects are chosen as project files;
 * editing a row switches it on or off.
 */
public class MergedProjectsPanel extends ListSelector<MergedProject> {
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
                setText(project.getProjectFile() + (project.isEnabled() ? "" : " (disabled)"));
            }
        };
    }

    @Override
    protected void doAdd() {
        JFileChooser chooser = new JFileChooser(step.getFrame().getBaseDirectory());
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            MergedProject project = new MergedProject(step.getProjectConfig());
            project.setProjectFile(file.getPath());
            addElement(project);
            selectLast();
            modified();
        }
    }

    @Override
    protected boolean isEditSupported() {
        return true;
    }

    @Override
    protected void doEdit() {
        MergedProject project = getSingleSelectedElement();
        if (project != null) {
            project.setEnabled(!project.isEnabled());
            repaint();
            modified();
        }
    }

    @Override
    public void modified() {
        step.modified();
    }
}
