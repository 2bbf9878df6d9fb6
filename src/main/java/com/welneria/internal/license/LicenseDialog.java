/*
 * Holds the license dialog's frame and its model. The subclass creates the model on first use, and
 * it is then reused. initFrame must run before showFrame, which only makes the frame built there
 * visible.
 */
package com.welneria.internal.license;

import com.welneria.internal.gui.BaseDialog;

import java.awt.Image;
import java.awt.Window;
import java.net.URL;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The dialog in which the user enters a license key. It is shown either over a main window or as
 * its own frame when there is none.
 */
public abstract class LicenseDialog {
    private final JComponent owner;
    private final boolean modal;
    private AbstractLicenseModel model;
    private BaseDialog frame;

    /**
     * The owner's window carries the frame when initFrame names no other.
     */
    protected LicenseDialog(JComponent owner, boolean modal) {
        this.owner = owner;
        this.modal = modal;
    }

    protected abstract AbstractLicenseModel createModel();

    protected abstract String getVersionString();

    protected abstract AbstractLicenseValidator getLicenseValidator();

    protected abstract URL getWebsiteUrl();

    protected abstract String getProductName();

    public void initFrame(Window owner, List<Image> iconImages) {
        // When no window is passed, the window that contains the owner component is used; with
        // neither, the dialog gets a null owner.
        frame = getModel().createDialog(owner == null && this.owner != null ? SwingUtilities.getWindowAncestor(this.owner) : owner);
        frame.setModal(modal);
        frame.setTitle(getProductName() + " " + getVersionString());
        frame.setIconImages(iconImages);
    }

    public void showFrame() {
        frame.setVisible(true);
    }

    public void showFor(Window window) {
        getModel().show(window);
    }

    public boolean isCancelled() {
        return getModel().isCanceled();
    }

    /**
     * Creates the model lazily, so createModel is called at most once per dialog.
     */
    private AbstractLicenseModel getModel() {
        if (model == null) {
            model = createModel();
        }
        return model;
    }
}
