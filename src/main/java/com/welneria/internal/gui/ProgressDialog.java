/*
 * Shows a progress bar with a message and an optional detail line. When the dialog is made visible
 * it runs the given task on its own thread, and it disposes itself when the task ends. The cancel
 * button stays hidden until setCancelable(true); when clicked it disables itself and runs the
 * action given to setCancelAction. Stopping the task is left to that action and the task. The
 * window's close button does nothing, so only the end of the task closes the dialog.
 */
package com.welneria.internal.gui;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nls;

/**
 * Modal dialog that runs a task on a worker thread; setVisible(true) returns when the task has
 * finished. The cancel button runs the cancel action, which should make the task stop early.
 */
public class ProgressDialog extends ApplicationDialog {
    private final Runnable task;
    private final JButton cancelButton = new JButton(Messages.get("cancel.action"));
    /**
     * May be null, in which case the cancel button only disables itself.
     */
    private Runnable cancelAction;

    public ProgressDialog(Window owner, @Nls String title, boolean showPercentage, @Nls String message,
                          @Nls String detail, boolean indeterminate, Icon icon, Runnable task) {
        super(owner);
        this.task = task;
        setTitle(title);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(indeterminate);
        progressBar.setStringPainted(showPercentage);
        JPanel panel = new JPanel(new BorderLayout(Utils.scale(10), Utils.scale(5)));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel(message, icon, JLabel.LEADING), BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        if (detail != null) {
            panel.add(new JLabel(detail), BorderLayout.SOUTH);
        }
        panel.add(cancelButton, BorderLayout.EAST);
        cancelButton.setVisible(false);
        cancelButton.addActionListener(e -> {
            // Disabled first, so repeated clicks run the cancel action only once.
            cancelButton.setEnabled(false);
            if (cancelAction != null) {
                cancelAction.run();
            }
        });
        setContentPane(panel);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        pack();
        // Keeps the dialog at least 350 pixels wide at 96 dpi, and wider on denser screens.
        setSize(Math.max(getWidth(), Utils.scale(350)), getHeight());
        setLocationRelativeTo(owner);
    }

    public void setCancelable(boolean cancelable) {
        cancelButton.setVisible(cancelable);
    }

    public void setCancelAction(Runnable cancelAction) {
        this.cancelAction = cancelAction;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // A new thread starts on each setVisible(true) call, so each call runs the task.
            Thread thread = new Thread(() -> {
                try {
                    task.run();
                } finally {
                    // Disposal sits in finally and goes through the event thread, so the dialog
                    // closes even when the task throws.
                    SwingUtilities.invokeLater(this::dispose);
                }
            }, "progress");
            thread.start();
        }
        // The worker starts before this call, which blocks while the modal dialog is shown.
        super.setVisible(visible);
    }
}
