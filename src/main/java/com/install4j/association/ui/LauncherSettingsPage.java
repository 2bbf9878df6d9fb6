/*
 * Abstract base page that, during initialize, builds a SettingsEditor for the frame and flags it
 * as embedded. Subclasses reach that editor through getSettingsEditor.
 */
package com.install4j.association.ui;

import com.install4j.gui.steps.media.BasePage;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.ui.media.wizard.base.list.SettingsEditor;

/**
 * Base for pages holding an embedded SettingsEditor. getSettingsEditor returns null until
 * initialize() has run.
 */
public abstract class LauncherSettingsPage extends BasePage {

    private SettingsEditor settingsEditor;

    protected LauncherSettingsPage(String pageId) {
        super(pageId);
    }

    public SettingsEditor getSettingsEditor() {
        return settingsEditor;
    }

    @Override
    protected void initialize() {
        super.initialize();

        InstallerFrame installerFrame = getFrame();
        // Each run of initialize replaces the editor with a new one built for the current frame.
        settingsEditor = new SettingsEditor(installerFrame);
        settingsEditor.setEmbedded(true);
    }
}
