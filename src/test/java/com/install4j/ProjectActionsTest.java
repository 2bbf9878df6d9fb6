package com.install4j;

import com.install4j.actions.NewProjectAction;
import com.install4j.actions.OpenProjectAction;
import com.install4j.actions.OpenSampleProjectAction;
import com.install4j.actions.ReportAction;
import com.install4j.config.ConfigPaths;
import com.install4j.config.ProjectConfig;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProjectActionsTest extends MainWindowTestBase {

    @Test
    void theSampleProjectIsCopiedAndOpenedInTheWindow() throws Exception {
        File userSamples = dir.resolve("samples").toFile();
        System.setProperty("install4j.userSamplesDir", userSamples.getPath());
        SwingUtilities.invokeLater(() -> new OpenSampleProjectAction(window.getContext(), userSamples).actionPerformed(null));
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
        assertEquals(file.getPath(), ConfigPaths.getInstance().getRecentProjects().getFirst());
        assertEquals(dir.toString(), ConfigPaths.getInstance().getUserState().getDirectory());

        ProjectConfig changed = window.getContext().getProject();
        window.getContext().setModified(true);
        SwingUtilities.invokeLater(() -> window.getContext().getAction(NewProjectAction.class).actionPerformed(null));
        answer("THIS_WINDOW");
        answer("CANCEL");
        assertSame(changed, window.getContext().getProject());
        SwingUtilities.invokeLater(() -> window.getContext().getAction(NewProjectAction.class).actionPerformed(null));
        answer("THIS_WINDOW");
        answer("YES");
        for (int i = 0; i < 100 && window.getContext().getProject() == changed; i++) {
            Thread.sleep(50);
        }
        assertTrue(window.getContext().getProject().isTemplateMode());
        assertEquals("install4j - New Project", window.getTitle());

        JMenu recentProjects = (JMenu) window.getJMenuBar().getMenu(0).getMenuComponent(3);
        SwingUtilities.invokeAndWait(() -> {
            recentProjects.setSelected(true);
            recentProjects.getItem(0).doClick();
        });
        assertEquals(file, window.getContext().getProject().getFile());
        assertEquals("install4j - p.install4j", window.getTitle());
    }

    @Test
    void theProjectReportIsWrittenAsHtml() throws Exception {
        SwingUtilities.invokeLater(() -> window.getContext().getAction(ReportAction.class).actionPerformed(null));
        approveChooser(dir.resolve("report.html").toFile());
        String report = Files.readString(dir.resolve("report.html"));
        assertTrue(report.startsWith("<html><body>") && report.contains("Hello") && report.contains("Build"), report);
    }
}
