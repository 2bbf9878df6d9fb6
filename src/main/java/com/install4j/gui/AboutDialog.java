/*
 * Shows a modal dialog listing the product version, the build number and date, and the licensee
 * from the global settings, or "Not licensed" when there is no license.
 */
package com.install4j.gui;

import com.install4j.GuiSupport;
import com.install4j.Install4JApplication;
import com.install4j.config.ConfigPaths;
import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.license.LicenseSettings;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Shows the version, build and licensee of the program.
 */
public class AboutDialog extends BaseDialog {

    public AboutDialog(ProjectContext context) {
        super(context.getFrame());
        setModal(true);
        initDialog();
    }

    @Override
    protected String getTitleText() {
        return "About install4j";
    }

    @Override
    protected JComponent createCenterPanel() {
        // The license state is read when the panel is built, not kept in a field.
        LicenseSettings license = ConfigPaths.getInstance().getSettings();
        JPanel panel = new JPanel(new MigLayout("wrap 1"));
        panel.add(new JLabel("install4j " + Install4JApplication.VERSION_STRING, GuiSupport.mediumIcon, JLabel.LEADING));
        panel.add(new JLabel("Build " + Install4JApplication.BUILD_NUMBER + ", " + Install4JApplication.BUILD_DATE));
        panel.add(new JLabel(license.isLicensed() ? "Licensed to " + license.getName() : "Not licensed"));
        return panel;
    }

    @Override
    protected boolean isOkVisible() {
        // With OK hidden and the cancel button labelled Close, the dialog has one button, which
        // only closes it.
        return false;
    }

    @Override
    protected int getFrameWidth() {
        return -1;
    }

    @Override
    protected int getFrameHeight() {
        return -1;
    }

    @Override
    protected JButton createCancelButton() {
        return new JButton("Close");
    }
}
