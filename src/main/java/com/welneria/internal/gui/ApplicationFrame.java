/*
 * Frame that records in a static field the last of its instances to be activated and clears that
 * record when that frame closes, so getActiveFrame returns the frame last worked in, or null.
 */
package com.welneria.internal.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Main window of an application. The frame activated last is the active frame that dialogs
 * without another owner open over.
 */
public class ApplicationFrame extends JFrame {
    private static ApplicationFrame activeFrame;

    public ApplicationFrame(String title) {
        super(title);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                activeFrame = ApplicationFrame.this;
            }

            @Override
            public void windowClosed(WindowEvent e) {
                // Clears only if no other frame was activated since; windowClosed comes after
                // dispose, not after merely hiding the frame.
                if (activeFrame == ApplicationFrame.this) {
                    activeFrame = null;
                }
            }
        });
    }

    public static ApplicationFrame getActiveFrame() {
        return activeFrame;
    }
}
