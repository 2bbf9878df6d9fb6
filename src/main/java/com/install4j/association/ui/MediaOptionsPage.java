/*
 * Settings page for archive media that shows only the shared media options. It reads and writes
 * them through the frame's media set viewed as ArchitectureAware, and adds the same options to the
 * summary. The options object is created in createComponents, so that must run before load, save
 * or panel creation.
 */
package com.install4j.association.ui;

import com.install4j.config.media.ArchitectureAware;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.views.media.common.GeneralArchivePage;
import com.install4j.gui.views.media.common.MediaOptions;

import java.util.List;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MediaOptionsPage extends GeneralArchivePage {

    private MediaOptions mediaOptions;

    public MediaOptionsPage(InstallerFrame installerFrame) {
        super(installerFrame);
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        // The cast requires the current media set to implement ArchitectureAware; saveSettings and
        // addSummary make the same assumption.
        ArchitectureAware config = (ArchitectureAware) getFrame().getMediaSet();
        mediaOptions.load(config);
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        ArchitectureAware config = (ArchitectureAware) getFrame().getMediaSet();
        mediaOptions.save(config);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        mediaOptions = new MediaOptions();
    }

    @Override
    protected void addPanelContent(JPanel panel) {
        panel.add(createMediaPanel(), "growx");
    }

    private JPanel createMediaPanel() {
        // The same titled two-column layout as the installer's integrity page, holding only the
        // media option components.
        JPanel panel = createTitledPanel("Media Options", new MigLayout("insets 0, wrap", "[][grow]"));
        mediaOptions.addComponents(panel);
        return panel;
    }

    @Override
    protected void addSummary(List<String[]> summary, InstallerConfigBase config) {
        super.addSummary(summary, config);
        // The summary rows come from the static MediaOptions helper, so they reflect the config
        // passed in, not the widgets.
        MediaOptions.addSummary(summary, (ArchitectureAware) config);

    }
}
