/*
 * Extends the general media page with an installation directory field, shown in a titled panel
 * after a label with the platform's default directory and file separator. The field is loaded,
 * saved and summarized after the inherited media file name, since each override calls super first.
 */
package com.install4j.gui.views.media.common;

import com.welneria.internal.gui.text.VariableTextField;
import com.welneria.internal.text.HtmlUtil;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.gui.steps.media.InstallerFrame;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * General page of an installer media file: adds the installation directory below the default
 * installation directory of the platform.
 */
public class GeneralInstallerPage extends GeneralArchivePage {
    private JTextField installDirField;

    public GeneralInstallerPage(InstallerFrame installerFrame) {
        super(installerFrame);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        installDirField = new VariableTextField();
    }

    @Override
    protected void addPanelContent(JPanel panel) {
        super.addPanelContent(panel);
        JPanel installDirPanel = createTitledPanel("Installation directory", new MigLayout("insets 0, wrap", "[][grow, fill]"));
        // The label is the default directory plus the separator, for example "/opt/" when the
        // media set is Unix-like and its platform's separator is '/'.
        installDirPanel.add(new JLabel(getDefaultInstallDirectory() + getPathSeparator()));
        installDirPanel.add(wrapField(installDirField), "growx");
        panel.add(installDirPanel, "growx");
    }

    protected String getDefaultInstallDirectory() {
        // Only Unix-like media sets get "/opt"; all others get the Windows path.
        return getFrame().getMediaSet().isUnixLike() ? "/opt" : "C:\\Program Files";
    }

    protected String getPathSeparator() {
        return String.valueOf(getFrame().getMediaSet().getPlatformType().getFileSeparatorChar());
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        installDirField.setText(getFrame().getMediaSet().getInstallDir(false));
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        // The directory is trimmed before it is stored.
        getFrame().getMediaSet().setInstallDir(installDirField.getText().trim());
    }

    @Override
    protected void addSummary(List<String[]> summary, InstallerConfigBase config) {
        super.addSummary(summary, config);
        // This row follows the base rows and is escaped with HtmlUtil like them.
        summary.add(new String[] {"Installation directory", HtmlUtil.escape(config.getInstallDir(false))});
    }
}
