package com.install4j;

import com.install4j.actions.InstallSymlinksAction;
import com.install4j.config.ProjectConfig;
import com.install4j.gui.ProjectContext;
import com.welneria.internal.AppServices;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class InstallSymlinksActionTest {
    @TempDir
    Path dir;

    @Test
    void theToolsAreLinkedIntoTheConfiguredDirectory() throws Exception {
        Path tool = Files.createDirectories(dir.resolve("app/bin")).resolve("compiler");
        Files.writeString(tool, "#!/bin/sh\n");
        assertTrue(tool.toFile().setExecutable(true));
        Path configFile = Files.writeString(dir.resolve("config.xml"), "<config />");
        ConsoleRun run = ConsoleRun.runMain(Driver.class.getName(), List.of("-Dtest.configFile=" + configFile,
                "-Dinstall4j.baseDir=" + tool.getParent(), "-Dinstall4j.symlinkDir=" + dir.resolve("links")));
        assertEquals(0, run.exitCode(), run.err());
        assertTrue(run.out().contains("dialog Success: The symbolic links were installed successfully"), run.out());
        assertEquals(tool, Files.readSymbolicLink(dir.resolve("links/compiler")));
    }

    /**
     * Runs the action in the IDE with the dialogs closed as they come.
     */
    public static class Driver {
        public static void main(String[] args) throws Exception {
            Install4JApplication.initialize(null, true);
            AppServices.install(new Install4JSettings());
            Thread closer = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(200);
                        SwingUtilities.invokeAndWait(IdeStartTest.Driver::closeWindows);
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            closer.setDaemon(true);
            closer.start();
            new InstallSymlinksAction(new ProjectContext(new ProjectConfig())).actionPerformed(null);
            System.exit(0);
        }
    }
}
