/*
 * Builds a fresh project for each GUI step test and shows it in the main window. The setup saves a
 * copy of the bundled template into a temporary folder, after the subclass hook has changed it,
 * and then loads that copy back. The dialog-answering services are installed before the window is
 * created on the event thread. After each test the window is disposed and the launcher instance is
 * cleared, so the next test starts again from initialization.
 */
package com.install4j.steps;

import com.install4j.GuiSupport;
import com.install4j.Install4JApplication;
import com.install4j.config.ProjectConfig;
import com.install4j.launcher.AbstractLauncher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static com.welneria.internal.gui.GuiTestSupport.*;

/**
 * Saves a project from the template, opens it in the main window with the test's dialog answers
 * and closes the window after the test.
 */
@Timeout(60)
abstract class StepsTestBase {
    @TempDir
    Path dir;
    MainWindow window;

    @BeforeEach
    void openProject() throws Exception {
        // Clears the launcher instance first, so that initialize runs against a fresh one rather
        // than one left by an earlier test.
        AbstractLauncher.clearInstance();
        Install4JApplication.initialize(null, true);
        ProjectConfig template = ProjectConfig.loadFromPath(Install4JApplication.getInstance().getConfigDir().toPath().resolve("template.install4j").toString());
        template.getTemplates().setName("Hello");
        template.getTemplates().setShortName("hello");
        template.getTemplates().setVersion("1.0");
        // The hook runs before createFile, so a subclass's changes are part of the saved file that
        // the window later loads.
        prepare(template);
        template.createFile(dir.resolve("p.install4j").toFile());
        ProjectConfig project = ProjectConfig.loadFromPath(dir.resolve("p.install4j").toString());
        // Services go in before the window exists, so any dialog it raises is answered and
        // recorded by GuiTestSupport.
        installServices();
        onEdt(() -> {
            GuiSupport.initialize();
            window = new MainWindow(project);
            window.setVisible(true);
        });
    }

    /**
     * Changes the template before it is saved as the project.
     */
    void prepare(ProjectConfig template) {
    }

    @AfterEach
    void close() throws Exception {
        onEdt(window::dispose);
        AbstractLauncher.clearInstance();
    }

    /** Clicks the button or menu item with the text in the container, or in any window. */
    static Object click(Container container, String text) {
        // A null container searches every open window, depth first, and stops at the first button
        // whose text matches exactly.
        for (Component c : container != null ? container.getComponents() : Window.getWindows()) {
            if (c instanceof AbstractButton button && text.equals(button.getText())) {
                button.doClick();
                return button;
            } else if (c instanceof Container child && click(child, text) != null) {
                return child;
            }
        }
        return null;
    }
}
