/*
 * Options page that edits how an installer media set provides its distributed files, chosen from
 * the ContentFilesType values, plus a download URL. Loading copies the type and URL from the media
 * set into the combo and field, saving writes them back, and updateState keeps the description
 * label and the URL field's enabled state in line with the selected type. writeSummary builds its
 * table from a config rather than from the widgets.
 */
package com.install4j.gui.views.media.common;

import com.welneria.internal.gui.text.VariableTextField;
import com.welneria.internal.text.HtmlUtil;
import com.install4j.config.media.ContentFilesType;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.InstallerMediaBase;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.steps.media.OptionsPage;
import com.install4j.report.TableWriter;

import java.io.PrintWriter;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The "Data Files" page of an installer: whether the distributed files are included in the
 * installer, stored in external data files or downloaded from the download URL at install time.
 */
public class DataFilesPage extends OptionsPage {
    public static final String TITLE = "Data Files";

    private JComboBox<ContentFilesType> contentFilesTypeCombo;
    private JLabel descriptionLabel;
    private JTextField downloadUrlField;

    public DataFilesPage(InstallerFrame installerFrame) {
        super(installerFrame, DataFilesPage.class.getName());
        init();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected String getDescription() {
        return "Configure where the installer finds the distributed files";
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        contentFilesTypeCombo = new JComboBox<>(ContentFilesType.values());
        // The listener keeps the label and URL field current when the user picks another type.
        contentFilesTypeCombo.addActionListener(e -> updateState());
        descriptionLabel = new JLabel();
        downloadUrlField = new VariableTextField();
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow, fill]"));
        panel.add(new JLabel("Data files:"));
        panel.add(contentFilesTypeCombo, "growx 0");
        panel.add(descriptionLabel, "skip");
        panel.add(new JLabel("Download URL:"));
        panel.add(wrapField(downloadUrlField), "growx");
        return panel;
    }

    private void updateState() {
        ContentFilesType type = (ContentFilesType)contentFilesTypeCombo.getSelectedItem();
        // A type without a description leaves the label empty; otherwise the text is wrapped in
        // html tags so the label renders it as HTML.
        descriptionLabel.setText(type.getDescription() == null ? "" : "<html>" + type.getDescription() + "</html>");
        // The URL can only be edited for DOWNLOADABLE; for other types the field stays visible but
        // disabled, and its text is kept.
        downloadUrlField.setEnabled(type == ContentFilesType.DOWNLOADABLE);
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        InstallerMediaBase mediaSet = (InstallerMediaBase)getFrame().getMediaSet();
        contentFilesTypeCombo.setSelectedItem(mediaSet.getContentFilesType());
        downloadUrlField.setText(mediaSet.getDownloadUrl(false));
        // Runs last, after both the combo and the URL field hold the loaded values.
        updateState();
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        InstallerMediaBase mediaSet = (InstallerMediaBase)getFrame().getMediaSet();
        mediaSet.setContentFilesType((ContentFilesType)contentFilesTypeCombo.getSelectedItem());
        // The URL is trimmed and saved whatever the type, so it survives switching away from
        // DOWNLOADABLE and back.
        mediaSet.setDownloadUrl(downloadUrlField.getText().trim());
    }

    @Override
    public void writeSummary(PrintWriter writer, InstallerConfigBase config) {
        ContentFilesType type = ((InstallerMediaBase)config).getContentFilesType();
        // Every type gets the title row with the type's toString; only DOWNLOADABLE adds a second
        // row with the download URL, escaped with HtmlUtil.
        TableWriter.writeTable(writer, type == ContentFilesType.DOWNLOADABLE
                ? List.of(new String[] {TITLE, type.toString()}, new String[] {"Download URL", HtmlUtil.escape(config.getDownloadUrl(false))})
                : List.<String[]>of(new String[] {TITLE, type.toString()}));
    }
}
