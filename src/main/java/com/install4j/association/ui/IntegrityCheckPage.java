/*
 * Binds the Windows installer media settings to one page: the media options and an integrity
 * verification check box. loadSettings copies values from the frame's WindowsInstallerMedia into
 * the widgets, and saveSettings writes them back. Both fields are only created in
 * createComponents, so that method has to run before loading, saving or building the panel. The
 * same two settings are also appended to the summary rows.
 */
package com.install4j.association.ui;

import com.welneria.internal.gui.HelpUtil;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.WindowsInstallerMedia;
import com.install4j.report.TableWriter;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.views.media.common.GeneralInstallerPage;
import com.install4j.gui.views.media.common.MediaOptions;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class IntegrityCheckPage extends GeneralInstallerPage {

    private JCheckBox verifyCheckBox;
    private MediaOptions mediaOptions;

    public IntegrityCheckPage(InstallerFrame installerFrame) {
        super(installerFrame);
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        // The cast assumes the frame's current media set is a WindowsInstallerMedia; any other
        // type throws ClassCastException here and in saveSettings.
        WindowsInstallerMedia config = (WindowsInstallerMedia) getFrame().getMediaSet();
        verifyCheckBox.setSelected(config.isVerifyIntegrity());
        mediaOptions.load(config);
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        WindowsInstallerMedia config = (WindowsInstallerMedia) getFrame().getMediaSet();
        config.setVerifyIntegrity(verifyCheckBox.isSelected());
        mediaOptions.save(config);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // The check box is built here but only placed on screen later, in createIntegrityPanel.
        verifyCheckBox = new JCheckBox("Verify integrity of installer file");

        mediaOptions = new MediaOptions();
    }

    @Override
    protected String getDefaultInstallDirectory() {
        // Windows-style default directory, matching the backslash separator returned below.
        return "C:\\Program Files";
    }

    @Override
    protected String getPathSeparator() {
        return "\\";
    }

    @Override
    protected void addPanelContent(JPanel panel) {
        panel.add(createIntegrityPanel(), "growx");
    }

    private JPanel createIntegrityPanel() {
        // Two columns where only the second grows; "wrap" without a count wraps after every column
        // of a row.
        JPanel panel = createTitledPanel("Media Options", new MigLayout("insets 0, wrap", "[][grow]"));
        mediaOptions.addComponents(panel);

        // "newline unrel, spanx" starts a new row after an unrelated-sized gap and lets the check
        // box span both columns below the media options.
        HelpUtil.addWithHelp(
                verifyCheckBox,
                "newline unrel, spanx",
                panel,
                "If deselected, the built-in integrity verification is disabled. You may have to do that if you use EXE-wrapper software for licensing purposes or similar tools " +
                        "that modify the installer executable."
        );
        return panel;
    }

    @Override
    protected void addSummary(List<String[]> summary, InstallerConfigBase config) {
        super.addSummary(summary, config);
        WindowsInstallerMedia windowsMedia = (WindowsInstallerMedia) config;
        MediaOptions.addSummary(summary, windowsMedia);
        // The integrity row comes after the media option rows and shows the flag through
        // TableWriter's boolean format.
        summary.add(new String[]{"Verify integrity", TableWriter.formatBoolean(windowsMedia.isVerifyIntegrity())});
    }

}
