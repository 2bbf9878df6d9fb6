/*
 * Runs a Callable on a thread named after the message while an application-modal dialog blocks the
 * caller. It then returns the result, or turns a user cancel into AbortedException. The worker
 * disposes the dialog when the work ends, while the cancel button sets a flag and disposes the
 * dialog itself. Either way setVisible returns and the checks that follow decide the outcome.
 */
package com.welneria.internal.gui;

import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.Nls;

/**
 * Runs work behind a progress dialog.
 */
public class ProgressRunner {
    /**
     * Thrown when the user aborts the work.
     */
    public static class AbortedException extends Exception {
    }

    /**
     * Runs the work on a background thread while a modal dialog with the message and a cancel
     * button is shown, and returns its result. Cancelling interrupts the work.
     */
    public static <T> T runWithProgress(@Nls String message, Window parent, Callable<T> work) throws AbortedException {
        JDialog dialog = new JDialog(parent, message, Dialog.ModalityType.APPLICATION_MODAL);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JButton cancelButton = new JButton(Messages.get("cancel.action"));
        // A one-element array, so the listener lambda can set a flag that is read after the dialog
        // closes.
        boolean[] aborted = {false};
        cancelButton.addActionListener(e -> {
            aborted[0] = true;
            dialog.dispose();
        });
        JPanel panel = new JPanel(new MigLayout("wrap", "[grow, fill]"));
        panel.add(new JLabel(message));
        panel.add(progressBar, "wmin 300");
        panel.add(cancelButton, "align right, growx 0");
        dialog.setContentPane(panel);
        // Closing the window does nothing, so the dialog ends only through cancel or through the
        // work finishing.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);

        FutureTask<T> task = new FutureTask<>(work);
        new Thread(() -> {
            // FutureTask.run stores any exception the work throws, so the dispose below still runs
            // when the work fails.
            task.run();
            SwingUtilities.invokeLater(dialog::dispose);
        }, message).start();
        dialog.setVisible(true);
        if (aborted[0]) {
            // Interrupts the worker thread; work that ignores interruption keeps running in the
            // background.
            task.cancel(true);
            throw new AbortedException();
        }
        try {
            // Normally returns at once, since the dialog closed only after run ended. A failure in
            // the work is rethrown as IllegalStateException carrying its cause.
            return task.get();
        } catch (InterruptedException e) {
            throw new AbortedException();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
