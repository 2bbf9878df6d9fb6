/*
 * A launcher wizard page that hosts a LauncherIconPage and hands it the page's load, save and
 * validation calls. The icon page is created in createComponents with this step as its parent. It
 * fills its fields only when a launcher config exists, and it alone decides whether the page input
 * is valid.
 */
package com.install4j.associations;

import com.install4j.editor.AbstractConfigPage;
import com.install4j.editor.ConfigEditor;
import com.install4j.ide.steps.launchers.LauncherWizard;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class LauncherIconStep extends AbstractConfigPage {
    private final static String pageName = LauncherIconStep.class.getName();

    private LauncherIconPage iconEditor;

    public LauncherIconStep(LauncherWizard launcherWizard) {
        super(launcherWizard, pageName);
        initPage();
    }

    public LauncherWizard getProject() {
        return (LauncherWizard) getOwner();
    }

    @Override
    protected String getTitle() {
        return "Define launcher icon";
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();

        // Without a launcher config there is nothing to populate, so the icon editor keeps its
        // current fields.
        if (((LauncherWizard) getOwner()).getLauncherConfig() == null)
            return;
        iconEditor.populateFields();
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();

        iconEditor.applySettings();
    }

    @Override
    public boolean validatePage() {
        // Validation is entirely delegated to the icon editor.
        return iconEditor.isInputValid();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        iconEditor = new LauncherIconPage(this);
    }

    @Override
    protected JPanel createContentPanel() {
        final JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]", "[]"));

        panel.add(iconEditor, "growx");

        return panel;
    }

    @Override
    public ConfigEditor getEditor() {
        return getProject();
    }
}
