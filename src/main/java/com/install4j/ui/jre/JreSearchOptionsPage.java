/*
 * Edits one setting, whether a 64-bit JRE is required, on a media set that implements
 * Require64BitVmAware. loadSettings and saveSettings copy the flag between the checkbox and the
 * frame's media set. writeSummary reports the flag from the passed configuration as a one-row
 * table.
 */
package com.install4j.ui.jre;

import com.welneria.internal.gui.MultilineLabel;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.Require64BitVmAware;
import com.install4j.report.TableWriter;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.steps.media.OptionsPage;
import com.install4j.association.ui.ExecutableProcessingPage;

import java.io.PrintWriter;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JreSearchOptionsPage extends OptionsPage {

    public static final String TITLE = "JRE Search Options";

    public static final String REQUIRE_64_BIT_NAME = "require64Bit";

    private static final String PAGE_ID = ExecutableProcessingPage.class.getName();

    private JCheckBox require64BitCheckBox;
    /**
     * Only affects getDescription; when true, the installer is left out of the text.
     */
    private boolean launchersOnly;

    public JreSearchOptionsPage(InstallerFrame installerFrame, boolean launchersOnly) {
        super(installerFrame, PAGE_ID);
        this.launchersOnly = launchersOnly;
        init();
    }

    @Override
    public void loadSettings() {
        super.loadSettings();

        Require64BitVmAware settings = getJreSettings();

        require64BitCheckBox.setSelected(settings.isRequire64BitVm());
    }

    @Override
    public void saveSettings() {
        // Goes through getJreSettings, so a media set that does not implement Require64BitVmAware
        // raises ClassCastException here.
        getJreSettings().setRequire64BitVm(require64BitCheckBox.isSelected());
    }

    private Require64BitVmAware getJreSettings() {
        return (Require64BitVmAware) getFrame().getMediaSet();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected String getDescription() {
        // With launchersOnly false this reads "Configure JRE search options for launchers and
        // installer".
        return "Configure JRE search options for launchers" + (launchersOnly ? "" : " and installer");
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        require64BitCheckBox = new JCheckBox("Require a 64-bit JRE");
        require64BitCheckBox.setName(REQUIRE_64_BIT_NAME);
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));

        panel.add(new MultilineLabel("Unix media files do not have an inherent bitness and will work with both 32-bit and 64-bit JREs." +
                " If your application requires a 64-bit JRE, you can enable this restriction here."), "growx, wrap para");

        panel.add(require64BitCheckBox);

        return panel;
    }

    @Override
    public void writeSummary(PrintWriter printWriter, InstallerConfigBase media) {
        // Casts the given media directly, so the row shows the stored flag rather than the
        // checkbox state.
        TableWriter.writeTable(printWriter, new String[][] {
                {"Require a 64-bit JRE", TableWriter.formatBoolean(((Require64BitVmAware)media).isRequire64BitVm())}
        });
    }
}
