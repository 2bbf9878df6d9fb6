/*
 * Gives GUI tests a main window on a freshly written project, plus helpers that answer modal
 * dialogs from the test thread. Before each test the application singleton is cleared and
 * initialised. A copy of the template project, with name, short name and version filled in, is
 * written to the temp directory and shown, and the visible MainWindow is kept in window. After
 * each test that window is disposed and the singleton cleared again. approveChooser and answer
 * poll the open windows while the dialog's caller was started with invokeLater, so the event
 * thread is not blocked.
 */
package com.install4j;

import com.install4j.config.ProjectConfig;
import com.install4j.launcher.AbstractLauncher;
import com.install4j.steps.MainWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Opens a project in the IDE the way the program does after the license check.
 */
@Timeout(60)
abstract class MainWindowTestBase {
    /**
     * Per-test directory that holds p.install4j, the file subclasses save to and reload.
     */
    @TempDir
    Path dir;
    Install4JApplication application;
    MainWindow window;

    @BeforeEach
    void openProject() throws Exception {
        // Cleared first so that getInstance below returns the application initialised here, not
        // one left from an earlier test.
        AbstractLauncher.clearInstance();
        Install4JApplication.initialize(null, true);
        application = Install4JApplication.getInstance();
        ProjectConfig template = ProjectConfig.loadFromPath(application.getConfigDir().toPath().resolve("template.install4j").toString());
        template.getTemplates().setName("Hello");
        template.getTemplates().setShortName("hello");
        template.getTemplates().setVersion("1.0");
        Path project = dir.resolve("p.install4j");
        template.createFile(project.toFile());
        // invokeAndWait blocks until the GUI exists on the event thread, so showConfig below has
        // something to show the project in.
        SwingUtilities.invokeAndWait(application::initGui);
        application.showConfig(application.loadConfig(project.toString()));
        // getFrames also returns frames of earlier tests, so only a visible MainWindow is taken;
        // if several are visible, the last one wins.
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof MainWindow mainWindow && frame.isVisible()) {
                window = mainWindow;
            }
        }
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(window::dispose);
        AbstractLauncher.clearInstance();
    }

    static void approveChooser(File file) throws Exception {
        JFileChooser chooser = null;
        // Polls every 50 ms, up to 200 times (about 10 s), for a showing window whose component
        // tree holds a JFileChooser.
        for (int i = 0; i < 200 && chooser == null; i++) {
            Thread.sleep(50);
            for (Window dialog : Window.getWindows()) {
                if (dialog.isShowing() && find(dialog, JFileChooser.class) instanceof JFileChooser found) {
                    chooser = found;
                }
            }
        }
        // The loop reassigns chooser, so the lambda needs this effectively final copy.
        JFileChooser approvedChooser = chooser;
        SwingUtilities.invokeAndWait(() -> {
            approvedChooser.setSelectedFile(file);
            approvedChooser.approveSelection();
        });
        // The empty task returns only after every event queued before it has run, including those
        // posted while the chooser closed.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Waits for a dialog with the button, clicks the button and returns the dialog.
     */
    static JDialog answer(String buttonText) throws Exception {
        // Same 10 s poll as approveChooser; the button is found by its text anywhere inside the
        // dialog and clicked on the event thread.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing() && find(dialog, buttonText) instanceof AbstractButton button) {
                    SwingUtilities.invokeAndWait(button::doClick);
                    return dialog;
                }
            }
        }
        throw new AssertionError("no dialog with " + buttonText);
    }

    /**
     * The first component of this name, class or button text.
     */
    static Component find(Container container, Object nameOrClass) {
        // Depth-first in component order: a matching component is returned before its children are
        // searched, and a non-matching container is searched recursively.
        for (Component component : container.getComponents()) {
            // A Class key matches by isInstance; any other key matches a component name or a
            // button text, so "Copy" finds a button without a name. The key must not be null,
            // since equals is called on it.
            Component found = (nameOrClass instanceof Class<?> type ? type.isInstance(component) : nameOrClass.equals(component.getName())
                    || component instanceof AbstractButton button && nameOrClass.equals(button.getText())) ? component
                    : component instanceof Container child ? find(child, nameOrClass) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
