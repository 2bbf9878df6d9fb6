/*
 * Wizard page that edits the launchd services of a macOS archive media set in one list panel.
 * loadSettings fills the list from the media's service entries, and saveSettings replaces those
 * entries with the list's elements. writeSummary prints each service of the config it is given.
 * listPanel is created in createComponents and placed by createPanel, so it must exist before the
 * panel is built.
 */
package com.install4j.launchd;

import com.install4j.config.macos.LaunchdService;
import com.install4j.config.macos.MacosArchiveMedia;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.steps.media.OptionsPage;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Wizard page for the launch agents and daemons that a macOS single bundle archive registers.
 */
public class LaunchdConfigPanel extends OptionsPage {
    private static final String PAGE_ID = LaunchdConfigPanel.class.getName();

    private LaunchdListPanel listPanel;

    public LaunchdConfigPanel(InstallerFrame frame) {
        super(frame, PAGE_ID);
        init();
    }

    @Override
    public String getTitle() {
        return "Launch agents and daemons";
    }

    @Override
    protected String getDescription() {
        return "Launch agents and daemons that are added to the application bundle and registered with launchd.";
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        listPanel = new LaunchdListPanel(this);
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[grow]"));
        panel.add(listPanel, "grow, push");
        return panel;
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        listPanel.setElements(getMedia().getServiceManagementEntries());
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        List<LaunchdService> services = new ArrayList<>();
        for (ConfigSection element : listPanel.getElements()) {
            // Every list element has to be a LaunchdService; any other section type throws
            // ClassCastException.
            services.add((LaunchdService)element);
        }
        // A new list is stored, so the media's entries are replaced, not merged.
        getMedia().setServiceManagementEntries(services);
    }

    @Override
    public void writeSummary(PrintWriter writer, InstallerConfigBase config) {
        // The config must be a MacosArchiveMedia. The summary takes it from the argument, not from
        // the frame.
        for (LaunchdService service : ((MacosArchiveMedia)config).getServiceManagementEntries()) {
            service.printSummary(writer);
        }
    }

    private MacosArchiveMedia getMedia() {
        return (MacosArchiveMedia)getFrame().getMediaSet();
    }
}
