/*
 * Application-modal dialog whose owner falls back to a frame remembered in a static field when
 * none is given.
 */
package com.welneria.internal.gui;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * Dialog of an application. Dialogs created without an owner open over the frame that an alert
 * was last shown on.
 */
public class ApplicationDialog extends JDialog {
    /**
     * Shared by all dialogs and null until setLastOwnerFrame is called, so dialogs created before
     * then get no owner.
     */
    private static ApplicationFrame lastOwnerFrame;

    public ApplicationDialog(Window owner) {
        super(owner != null ? owner : lastOwnerFrame, ModalityType.APPLICATION_MODAL);
    }

    public static void setLastOwnerFrame(ApplicationFrame frame) {
        lastOwnerFrame = frame;
    }
}
