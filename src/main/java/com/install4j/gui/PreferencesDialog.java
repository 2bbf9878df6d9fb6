/*
 * Shows a modal dialog that edits two program-wide settings in ConfigPaths: whether the multiple
 * tabs notice is shown, and a request to clear the list of recent projects. Nothing reaches the
 * settings until doOk, which applies both and writes the settings file.
 */
package com.install4j.gui;

import com.install4j.GuiSupport;
import com.install4j.config.ConfigPaths;
import com.welneria.internal.gui.BaseDialog;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The settings of the program that are kept in its settings file, not in a project.
 */
public class PreferencesDialog extends BaseDialog {
    private final ConfigPaths settings = ConfigPaths.getInstance();
    private JCheckBox tabsNoticeCheckBox;
    private boolean clearRecentProjects;

    public PreferencesDialog(Window parent) {
        super(parent);
        setModal(true);
        initDialog();
    }

    @Override
    protected String getTitleText() {
        return "Preferences";
    }

    @Override
    protected JComponent createCenterPanel() {
        // The box shows the opposite of the stored hidden flag, so checked means the notice is
        // shown.
        tabsNoticeCheckBox = new JCheckBox("Show the notice about multiple tabs", !settings.isMultipleTabsNoticeHidden());
        JButton clearButton = new JButton("Clear the list of recent projects");
        // The button only marks the request and disables itself; the list is cleared in doOk.
        clearButton.addActionListener(e -> {
            clearRecentProjects = true;
            clearButton.setEnabled(false);
        });
        JPanel panel = new JPanel(new MigLayout("wrap 1"));
        panel.add(tabsNoticeCheckBox);
        panel.add(clearButton);
        return panel;
    }

    @Override
    protected int getFrameWidth() {
        return -1;
    }

    @Override
    protected int getFrameHeight() {
        return -1;
    }

    /**
     * Writes the settings file with the changed settings.
     */
    @Override
    protected void doOk() {
        settings.setMultipleTabsNoticeShown(tabsNoticeCheckBox.isSelected());
        if (clearRecentProjects) {
            settings.clearRecentProjects();
        }
        // A failed save is reported, but the dialog still closes through super.doOk, and the
        // values set above stay in the settings object.
        try {
            settings.saveConfig();
        } catch (Exception e) {
            GuiSupport.showMessage(this, "The settings could not be saved", e.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
        super.doOk();
    }
}
