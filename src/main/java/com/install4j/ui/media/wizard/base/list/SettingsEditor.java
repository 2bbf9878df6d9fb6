/*
 * Edits whether a media set overrides the project's look and feel. A check box holds the flag, and
 * a LookAndFeelPanel works on the media set's launcher settings. The panel is enabled exactly
 * while the box is checked: loadSettings sets this once after reading the flag, and the action
 * listener keeps it in step afterwards. saveSettings writes only the flag back to the media set.
 */
package com.install4j.ui.media.wizard.base.list;

import com.install4j.config.media.InstallerConfigBase;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.steps.media.OptionsPage;
import com.install4j.laf.theme.LookAndFeelPanel;
import com.install4j.report.TableWriter;

import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Page for the look and feel that the installers of the media set use instead of the one of the
 * project. The look and feel controls are enabled only while the override is selected.
 */
public class SettingsEditor extends OptionsPage {
    public static final String TITLE = "Installer look and feel";

    private JCheckBox overrideCheckBox;
    private LookAndFeelPanel lookAndFeelPanel;

    public SettingsEditor(InstallerFrame frame) {
        super(frame, SettingsEditor.class.getName());
        init();
    }

    /**
     * An embedded editor shows its controls without a titled border.
     */
    public void setEmbedded(boolean embedded) {
        // lookAndFeelPanel is created in createComponents, so this may only be called once that
        // has run.
        lookAndFeelPanel.setBorder(embedded ? BorderFactory.createEmptyBorder() : new TitledBorder(TITLE));
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected String getDescription() {
        return "Override the look and feel of the installer for this media file";
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        overrideCheckBox = new JCheckBox("Override the look and feel of the project");
        // The supplier asks the frame for the media set on every call, so the panel works on
        // whichever media set the frame holds when it reads the settings.
        lookAndFeelPanel = new LookAndFeelPanel(getFrame().getStep().getFrame(), () -> getFrame().getMediaSet().getLauncherSettings(), null);
        lookAndFeelPanel.setBorder(new TitledBorder(TITLE));
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // Fires only on user clicks; setSelected in loadSettings raises no action event, which is
        // why loadSettings also sets the enabled state itself.
        overrideCheckBox.addActionListener(e -> lookAndFeelPanel.setEnabled(overrideCheckBox.isSelected()));
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
        panel.add(overrideCheckBox);
        panel.add(lookAndFeelPanel, "gapleft " + indent);
        return panel;
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        overrideCheckBox.setSelected(getFrame().getMediaSet().isOverrideLaf());
        lookAndFeelPanel.bindSettings();
        lookAndFeelPanel.setEnabled(overrideCheckBox.isSelected());
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        getFrame().getMediaSet().setOverrideLaf(overrideCheckBox.isSelected());
    }

    @Override
    public void writeSummary(PrintWriter writer, InstallerConfigBase config) {
        // Reads the given config, not the controls; the look and feel type is passed to
        // TableWriter.valueIf together with the override flag.
        TableWriter.writeTable(writer, new String[][] {
                {"Override look and feel", TableWriter.formatBoolean(config.isOverrideLaf())},
                {"Look and feel", TableWriter.valueIf(config.isOverrideLaf(), String.valueOf(config.getLauncherSettings().getLookAndFeelType()))}
        });
    }
}
