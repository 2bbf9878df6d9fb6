/*
 * A JDialog that only passes its owner window to the Swing constructor.
 */
package com.install4j.runtime.util;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * Dialog shown by installer code.
 */
public class CustomDialog extends JDialog {
    public CustomDialog(Window owner) {
        super(owner);
    }
}
