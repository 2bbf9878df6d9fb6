package com.install4j;

import com.install4j.actions.OpenSampleProjectAction;
import com.install4j.actions.ReportAction;

import java.io.File;
import java.nio.file.Files;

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
    void theProjectReportIsWrittenAsHtml() throws Exception {
        SwingUtilities.invokeLater(() -> window.getContext().getAction(ReportAction.class).actionPerformed(null));
        approveChooser(dir.resolve("report.html").toFile());
        String report = Files.readString(dir.resolve("report.html"));
        assertTrue(report.startsWith("<html><body>") && report.contains("Hello") && report.contains("Build"), report);
    }
}
