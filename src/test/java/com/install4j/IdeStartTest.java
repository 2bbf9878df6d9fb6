/*
 * Starts the IDE in a child JVM with an empty settings file and the gui property set to true. It
 * then checks the printed output: only the licence dialogs appeared, and the program exited with
 * 1. Driver runs the real main method while a daemon thread, every 200 ms on the event thread,
 * prints and disposes each showing dialog. That thread exits with 0 as soon as the main window
 * shows.
 */
package com.install4j;

import com.install4j.steps.MainWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class IdeStartTest {
    @TempDir
    Path dir;

    @Test
    void withoutAKeyTheLicenseDialogShowsAndCancellingEndsTheProgram() throws Exception {
        Path configFile = Files.writeString(dir.resolve("config.xml"), "<config />");
        ConsoleRun run = ConsoleRun.runMain(Driver.class.getName(), List.of("-Dtest.configFile=" + configFile, "-Dinstall4j.gui=true"));
        assertEquals(1, run.exitCode(), run.err());
        assertTrue(run.out().contains("dialog License error: No license key has been entered."), run.out());
        assertTrue(run.out().contains("dialog install4j "), run.out());
        // A main window line would mean the program got past the licence check.
        assertFalse(run.out().contains("main window"), run.out());
    }

    /**
     * Starts the IDE and closes each dialog it shows, printing its title and labels.
     */
    public static class Driver {
        public static void main(String[] args) throws Exception {
            // Polls for dialogs in the background because main blocks while the modal licence
            // dialog is shown.
            Thread closer = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(200);
                        SwingUtilities.invokeAndWait(Driver::closeWindows);
                    } catch (Exception e) {
                        // Any exception, including an interrupt, ends the loop.
                        return;
                    }
                }
            });
            // As a daemon, this thread does not keep the JVM alive once the program ends.
            closer.setDaemon(true);
            closer.start();
            Install4JApplication.main(args);
        }

        static void closeWindows() {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing()) {
                    StringBuilder text = new StringBuilder("dialog " + dialog.getTitle() + ":");
                    collectText(dialog, text);
                    // Newlines become spaces, so each dialog's text stays on one output line for
                    // the contains checks.
                    System.out.println(text.toString().replace('\n', ' '));
                    dialog.dispose();
                } else if (window instanceof MainWindow && window.isShowing()) {
                    System.out.println("main window");
                    // Exit code 0 tells this case apart from the code 1 the test expects after
                    // cancelling.
                    System.exit(0);
                }
            }
        }

        private static void collectText(Container container, StringBuilder text) {
            for (Component component : container.getComponents()) {
                // Labels with text are appended. Other containers are searched recursively, but a
                // label's own children are not.
                if (component instanceof JLabel label && label.getText() != null) {
                    text.append(' ').append(label.getText());
                } else if (component instanceof Container child) {
                    collectText(child, text);
                }
            }
        }
    }
}
