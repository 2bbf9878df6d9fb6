/*
 * Exercises the window's project actions: opening the sample project, opening, replacing and
 * reopening a project from the recent-projects menu, undo and redo around a save, the settings
 * file, save-as and the HTML report. Each action is started with invokeLater because it shows a
 * modal chooser or question. The test thread then answers it with approveChooser or answer from
 * the base class and checks the window's project, title and files.
 */
package com.install4j;

import com.install4j.actions.NewProjectAction;
import com.install4j.actions.OpenProjectAction;
import com.install4j.actions.OpenSampleProjectAction;
import com.install4j.actions.ReportAction;
import com.install4j.config.ConfigPaths;
import com.install4j.config.ProjectConfig;
import com.install4j.editor.binding.BoundTextField;
import com.install4j.gui.ProjectContext;
import com.install4j.searchsequence2.ApplicationInfoStep;
import com.welneria.internal.gui.EdtUtil;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProjectActionsTest extends MainWindowTestBase {

    @Test
    void theSampleProjectIsCopiedAndOpenedInTheWindow() throws Exception {
        // Samples are copied into a directory under dir, named both by the system property and the
        // action's argument.
        File userSamples = dir.resolve("samples").toFile();
        System.setProperty("install4j.userSamplesDir", userSamples.getPath());
        SwingUtilities.invokeLater(() -> new OpenSampleProjectAction(window.getContext(), userSamples).actionPerformed(null));
        // The chosen path inside the user samples is where the opened project file must then be.
        approveChooser(new File(userSamples, "hello/hello.install4j"));
        assertEquals(new File(userSamples, "hello/hello.install4j"), window.getContext().getProject().getFile());
        assertEquals("Hello World", window.getContext().getProject().getTemplates().getName(false));
        assertEquals("install4j - hello.install4j", window.getTitle());
    }

    @Test
    void aChangedProjectIsReplacedByANewOneOnlyAfterTheQuestionAndReopenedFromTheRecentProjects() throws Exception {
        File file = dir.resolve("p.install4j").toFile();
        SwingUtilities.invokeLater(() -> window.getContext().getAction(OpenProjectAction.class).actionPerformed(null));
        approveChooser(file);
        // Opening puts the path first in the recent projects and remembers its directory in the
        // user state.
        assertEquals(file.getPath(), ConfigPaths.getInstance().getRecentProjects().getFirst());
        assertEquals(dir.toString(), ConfigPaths.getInstance().getUserState().getDirectory());

        ProjectConfig changed = window.getContext().getProject();
        BoundTextField nameField = (BoundTextField) find(window, ApplicationInfoStep.FULL_NAME_FIELD);
        // The edit marks the project changed, so replacing it must ask first.
        SwingUtilities.invokeAndWait(() -> nameField.setTextUntracked("Edited Name"));
        SwingUtilities.invokeLater(() -> window.getContext().getAction(NewProjectAction.class).actionPerformed(null));
        JDialog choice = answer("This Window");
        // The three answers appear in this component order in the first dialog.
        assertEquals(List.of("New Window", "This Window", "Cancel"), buttons(choice));
        for (int i = 0; i < 100 && choice.isShowing(); i++) {
            Thread.sleep(20); // the question comes after this dialog is gone
        }
        // The second question offers only Yes and Cancel; Cancel keeps the changed project object
        // in the window.
        assertEquals(List.of("Yes", "Cancel"), buttons(answer("Cancel")));
        assertSame(changed, window.getContext().getProject());
        SwingUtilities.invokeLater(() -> window.getContext().getAction(NewProjectAction.class).actionPerformed(null));
        answer("This Window");
        answer("Yes");
        // After "Yes", waits up to 5 s for the project object to be replaced.
        for (int i = 0; i < 100 && window.getContext().getProject() == changed; i++) {
            Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(() -> { }); // the action shows the new project after it replaced the old one
        assertTrue(window.getContext().getProject().isTemplateMode());
        assertEquals("install4j - New Project", window.getTitle());

        // Component 3 of the first menu is taken as the recent-projects submenu; its item 0 is
        // p.install4j, opened earlier.
        JMenu recentProjects = (JMenu) window.getJMenuBar().getMenu(0).getMenuComponent(3);
        SwingUtilities.invokeAndWait(() -> {
            recentProjects.setSelected(true);
            recentProjects.getItem(0).doClick();
        });
        assertEquals(file, window.getContext().getProject().getFile());
        assertEquals("install4j - p.install4j", window.getTitle());
    }

    @Test
    void anUndoKeepsTheChangesBeforeItAndASaveDecidesWhatUndoAndRedoLeave() throws Exception {
        ProjectContext context = window.getContext();
        BoundTextField publisher = (BoundTextField) find(window, ApplicationInfoStep.PUBLISHER_FIELD);
        BoundTextField version = (BoundTextField) find(window, ApplicationInfoStep.VERSION_FIELD);
        SwingUtilities.invokeAndWait(() -> {
            // Two edits followed by one undo: only the version edit is taken back, so the project
            // stays modified.
            publisher.setTextUntracked("Edit A");
            version.setTextUntracked("9.9");
            context.getUndoManager().undo();
        });
        assertTrue(context.isModified());
        assertTrue(EdtUtil.callAndWait(() -> window.saveProject(false)));
        // The save makes the state after the undo the saved one. Undoing again differs from it,
        // and redoing returns to it, so isModified turns false.
        SwingUtilities.invokeAndWait(() -> context.getUndoManager().undo());
        assertTrue(context.isModified());
        SwingUtilities.invokeAndWait(() -> context.getUndoManager().redo());
        assertFalse(context.isModified());
    }

    @Test
    void theOpenedProjectIsSavedInTheRecentProjectsOfTheSettingsFile() throws Exception {
        // The base class already opened p.install4j, so the settings file lists it among the
        // recent projects.
        String settings = Files.readString(ConfigPaths.getInstance().getConfigFile().toPath());
        assertTrue(settings.contains("<file name=\"" + dir.resolve("p.install4j") + "\""), settings);
    }

    @Test
    void saveProjectAsAsksForTheFileWithASaveButton() throws Exception {
        // Item 6 of the first menu is taken as the save-as item.
        SwingUtilities.invokeLater(() -> window.getJMenuBar().getMenu(0).getItem(6).doClick());
        answer("Save"); // with no file name entered the chooser stays open
        approveChooser(dir.resolve("copy.install4j").toFile());
        assertEquals("Hello", ProjectConfig.loadFromPath(dir.resolve("copy.install4j").toString()).getTemplates().getName(false));
    }

    @Test
    void theProjectReportIsWrittenAsHtml() throws Exception {
        SwingUtilities.invokeLater(() -> window.getContext().getAction(ReportAction.class).actionPerformed(null));
        // The report action asks for its file through a chooser like the others.
        approveChooser(dir.resolve("report.html").toFile());
        String report = Files.readString(dir.resolve("report.html"));
        // The report starts with the two HTML tags and mentions the project name and the build
        // section.
        assertTrue(report.startsWith("<html><body>") && report.contains("Hello") && report.contains("Build"), report);
    }

    /**
     * Collects button texts depth-first in component order; a JButton's own children are not
     * searched, and the order is what the list comparisons check.
     */
    private static List<String> buttons(Container container) {
        List<String> texts = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (component instanceof JButton button) {
                texts.add(button.getText());
            } else if (component instanceof Container child) {
                texts.addAll(buttons(child));
            }
        }
        return texts;
    }
}
