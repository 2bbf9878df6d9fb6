/*
 * Options page with a checkbox that turns on a principal language for this media file and a
 * language combo that is enabled only while the checkbox is selected. Loading and saving go
 * through the frame's media set, and the summary shows the resolved language name when overriding
 * and fixed text otherwise.
 */
package com.install4j.gui.views.media.common;

import com.install4j.config.media.InstallerConfigBase;
import com.install4j.frontend.steps.components.LanguageComboBox;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.steps.media.OptionsPage;
import com.install4j.report.TableWriter;

import java.io.PrintWriter;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The "Principal language" page of a media file: the language that replaces the principal
 * language of the project for this media file.
 */
public class PrincipalLanguagePage extends OptionsPage {
    public static final String TITLE = "Principal language";

    private JCheckBox overrideCheckBox;
    private LanguageComboBox languageCombo;

    public PrincipalLanguagePage(InstallerFrame installerFrame) {
        super(installerFrame, PrincipalLanguagePage.class.getName());
        init();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected String getDescription() {
        return "Override the principal language of the project for this media file";
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        overrideCheckBox = new JCheckBox("Override principal language");
        // The lambda reads languageCombo only when the checkbox is clicked, so creating the combo
        // on the next line is in time.
        overrideCheckBox.addActionListener(e -> languageCombo.setEnabled(overrideCheckBox.isSelected()));
        languageCombo = new LanguageComboBox();
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
        panel.add(overrideCheckBox, "span 2");
        // The label is indented by the inherited indent so it sits under the checkbox, which spans
        // both columns.
        panel.add(new JLabel("Principal language:"), "gapleft " + indent);
        panel.add(languageCombo);
        return panel;
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        InstallerConfigBase mediaSet = getFrame().getMediaSet();
        overrideCheckBox.setSelected(mediaSet.isOverridePrincipalLanguage());
        // The combo shows the resolved language even when the override is off, so turning the
        // override on starts from that language.
        languageCombo.setSelectedItem(mediaSet.getPrincipalLanguage().resolveLanguage());
        // Set directly, since setSelected on the checkbox does not fire its action listener.
        languageCombo.setEnabled(overrideCheckBox.isSelected());
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        InstallerConfigBase mediaSet = getFrame().getMediaSet();
        mediaSet.setOverridePrincipalLanguage(overrideCheckBox.isSelected());
        // The language ID is stored even when the override is off, so the chosen language is kept.
        mediaSet.getPrincipalLanguage().setLanguageId(languageCombo.getSelectedLanguage().getId());
    }

    @Override
    public void writeSummary(PrintWriter writer, InstallerConfigBase config) {
        TableWriter.writeTable(writer, List.<String[]>of(new String[] {TITLE,
                config.isOverridePrincipalLanguage() ? config.getPrincipalLanguage().resolveLanguage().getName() : "Principal language of the project"}));
    }
}
