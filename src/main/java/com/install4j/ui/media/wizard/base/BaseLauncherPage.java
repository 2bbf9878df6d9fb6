/*
 * Shows which JDK release the media file's JRE bundle uses. createComponents makes the release
 * label, createPanel places it with its help text and then calls the layoutFields hook for
 * subclass fields, and loadSettings fills in the label text. writeSummary collects rows through
 * addSummaryRows and writes them as a table, so the page and the summary report the same release.
 */
package com.install4j.ui.media.wizard.base;

import com.install4j.config.jre.JreBundle;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.steps.media.OptionsPage;
import com.install4j.jdk.JdkProvider2;
import com.install4j.report.TableWriter;
import com.welneria.internal.gui.HelpUtil;

import java.awt.Window;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Media wizard page of the JRE bundle. It shows the JDK release that the bundle is made from;
 * subclasses add their fields below it and their rows to the summary.
 */
public abstract class BaseLauncherPage extends OptionsPage {

    private JLabel releaseLabel;

    protected BaseLauncherPage(InstallerFrame frame, String pageId) {
        super(frame, pageId);
    }

    @Override
    public String getTitle() {
        return "JRE Bundle";
    }

    @Override
    protected String getDescription() {
        return "Configure the JRE that is bundled with this media file.";
    }

    /**
     * The JDK provider and release of the media file's bundle if it overrides the project's,
     * otherwise those of the project.
     */
    protected JdkProvider2 getJdkConfiguration() {
        JreBundle bundle = getFrame().getMediaSet().getCachedDescriptor();
        // A bundle that overrides the release is itself the provider; otherwise the project's JRE
        // bundle settings are used.
        return bundle.isOverrideJdkRelease() ? bundle : getFrame().getProject().getTemplates().getJreBundles();
    }

    protected Window getParentWindow() {
        return SwingUtilities.getWindowAncestor(this);
    }

    protected String getHelpText() {
        return "The JRE bundle is created from the JDK release that is configured for the project, unless the media file overrides it.";
    }

    @Override
    protected void createComponents() {
        // releaseLabel is created here because createPanel and loadSettings use it.
        super.createComponents();
        releaseLabel = new JLabel();
    }

    @Override
    protected JPanel createPanel() {
        // Two columns, one for the label and one that grows for the value; "insets 0" keeps the
        // panel flush with its surroundings.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap 2", "[][grow]"));
        panel.add(new JLabel("JDK release:"));
        HelpUtil.addWithHelp(releaseLabel, "growx", panel, getHelpText());
        layoutFields(panel, releaseLabel);
        return panel;
    }

    /**
     * Adds the fields of the page; lastComponent is the component above them.
     */
    protected void layoutFields(JPanel contentPanel, JComponent lastComponent) {
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        JdkProvider2 configuration = getJdkConfiguration();
        // The provider id and release are joined with one space, so provider "p" and release "r"
        // read "p r".
        releaseLabel.setText(configuration.getProviderId() + " " + configuration.getRelease());
    }

    protected void addSummaryRows(List<String[]> rows) {
        JdkProvider2 configuration = getJdkConfiguration();
        // The same text as the label, so the summary matches the page; a subclass that calls super
        // first keeps this row at the top.
        rows.add(new String[] {"JDK release", configuration.getProviderId() + " " + configuration.getRelease()});
    }

    @Override
    public void writeSummary(PrintWriter writer, InstallerConfigBase config) {
        List<String[]> rows = new ArrayList<>();
        addSummaryRows(rows);
        // The rows are turned into a String[][] with one inner array per row.
        TableWriter.writeTable(writer, rows.toArray(new String[0][]));
    }
}
