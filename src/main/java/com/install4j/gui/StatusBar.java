/*
 * A panel that holds one progress bar at its right edge, which setProgress moves during a build.
 */
package com.install4j.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Bar at the bottom of the main window that shows the progress of a build.
 */
public class StatusBar extends JPanel {
    /**
     * A range of 0 to 1000 resolves the fraction to a tenth of a percent.
     */
    private final JProgressBar progressBar = new JProgressBar(0, 1000);

    public StatusBar() {
        super(new BorderLayout());
        add(progressBar, BorderLayout.EAST);
    }

    /**
     * @param progress the done fraction, from 0 to 1
     */
    public void setProgress(float progress) {
        // Scales and rounds the fraction, so 0.4567 becomes 457.
        progressBar.setValue(Math.round(progress * 1000));
    }
}
