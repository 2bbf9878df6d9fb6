/*
 * Options page for the media file name, built so subclasses can extend both the form and the
 * summary. createPanel places the name row in an inner panel and then calls the addPanelContent
 * hook to append more panels below it, and writeSummary collects rows through the addSummary hook
 * before writing a single table. Subclass overrides that call super first keep the base row on
 * top.
 */
package com.install4j.gui.views.media.common;

import com.welneria.internal.gui.text.VariableTextField;
import com.welneria.internal.text.HtmlUtil;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.steps.media.OptionsPage;
import com.install4j.report.TableWriter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * General page of a media file: the name of the media file. Subclasses add their panels with
 * addPanelContent and their summary rows with addSummary.
 */
public class GeneralArchivePage extends OptionsPage {
    public static final String TITLE = "General";

    private JTextField mediaFileNameField;

    public GeneralArchivePage(InstallerFrame installerFrame) {
        super(installerFrame, GeneralArchivePage.class.getName());
        init();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected String getDescription() {
        return "Configure general settings of the media file";
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        mediaFileNameField = new VariableTextField();
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow, fill]"));
        panel.add(new JLabel("Media file name:"));
        panel.add(wrapField(mediaFileNameField), "growx");
        // Hint in the second column, under the field, about leaving the name empty.
        panel.add(new JLabel("Empty for the pattern of the general settings"), "skip");
        // A single growing column stacks the name panel and any panels a subclass adds, each on
        // its own row because of wrap.
        JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
        contentPanel.add(panel, "growx");
        addPanelContent(contentPanel);
        return contentPanel;
    }

    /**
     * Empty hook; the base page adds nothing below the name.
     */
    protected void addPanelContent(JPanel panel) {
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        mediaFileNameField.setText(getFrame().getMediaSet().getMediaFileName(false));
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        // The name is trimmed before saving, so a name of only spaces is stored as empty.
        getFrame().getMediaSet().setMediaFileName(mediaFileNameField.getText().trim());
    }

    protected void addSummary(List<String[]> summary, InstallerConfigBase config) {
        // The summary shows the resolved file name, escaped with HtmlUtil, rather than the raw
        // text of the field.
        summary.add(new String[] {"Media file name", HtmlUtil.escape(config.getResolvedMediaFileName())});
    }

    @Override
    public void writeSummary(PrintWriter writer, InstallerConfigBase config) {
        List<String[]> summary = new ArrayList<>();
        addSummary(summary, config);
        TableWriter.writeTable(writer, summary);
    }
}
