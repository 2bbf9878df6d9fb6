/*
 * Builds the license dialog around this panel: each createDialog call creates a fresh
 * LicensePanel, fills it with update and makes it the panel's only child. canceled is reset to
 * true for every dialog and set to false only when OK passes validateAndSave, after saveSettings
 * has run, so isCanceled tells the caller of show how the modal dialog ended.
 */
package com.welneria.internal.license;

import com.welneria.internal.gui.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The content of the license dialog: the product's license panel. OK closes the dialog only when
 * the panel accepts its entries; the settings are then saved.
 */
public abstract class AbstractLicenseModel extends JPanel {
    private boolean canceled = true;

    protected AbstractLicenseModel() {
        super(new BorderLayout());
    }

    protected abstract LicensePanel createPanel();

    protected abstract void saveSettings();

    protected String getTitle() {
        return "License Key";
    }

    /**
     * Shows the dialog modally over the owner, or over the frame of the last alert for null.
     */
    public void show(Window owner) {
        createDialog(owner).setVisible(true);
    }

    public void showDialog(Component parent) {
        // A Window is used directly; for any other component its enclosing window is used, or null
        // when there is none.
        show(parent instanceof Window window ? window : SwingUtilities.getWindowAncestor(parent));
    }

    public boolean isCanceled() {
        return canceled;
    }

    BaseDialog createDialog(Window owner) {
        LicensePanel panel = createPanel();
        panel.update();
        removeAll();
        add(panel);
        canceled = true;
        return new BaseDialog(owner) {
            {
                // Called from the instance initializer, so it runs after BaseDialog's constructor
                // has finished.
                initDialog();
            }

            @Override
            protected String getTitleText() {
                return getTitle();
            }

            @Override
            protected JComponent createCenterPanel() {
                return AbstractLicenseModel.this;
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
            protected void doOk() {
                // When validation fails the dialog stays open and canceled stays true.
                if (panel.validateAndSave()) {
                    saveSettings();
                    canceled = false;
                    super.doOk();
                }
            }
        };
    }
}
