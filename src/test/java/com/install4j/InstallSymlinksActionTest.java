/*
 * Runs the action that installs symbolic links in a child JVM and checks both the dialog it
 * reports and the links it leaves. System properties give the settings file and the link
 * directory. Driver initializes the application and installs the settings service before running
 * the action. It reuses IdeStartTest.Driver.closeWindows to print and dismiss dialogs, then exits
 * with 0 when the action returns. The success case then runs the linked compiler with -V. The
 * failure case points the base directory at an empty bin folder.
 */
package com.install4j;

import com.install4j.actions.InstallSymlinksAction;
import com.install4j.config.ProjectConfig;
import com.install4j.gui.ProjectContext;
import com.welneria.internal.AppServices;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class InstallSymlinksActionTest {
    @TempDir
    Path dir;

    @Test
    void theCompilerIsLinkedIntoTheConfiguredDirectoryAndRuns() throws Exception {
        ConsoleRun run = install(List.of());
        assertEquals(0, run.exitCode(), run.err());
        assertTrue(run.out().contains("dialog Success: The symbolic links were installed successfully"), run.out());
        // Runs the link itself, with error output merged into standard output, to prove it leads
        // to a working compiler.
        Process compiler = new ProcessBuilder(dir.resolve("links/install4jc").toString(), "-V").redirectErrorStream(true).start();
        String out = new String(compiler.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, compiler.waitFor(), out);
        assertTrue(out.contains("version " + Install4JApplication.VERSION), out);
    }

    @Test
    void withoutToolsTheInstallationFails() throws Exception {
        // This base directory comes after the one ConsoleRun adds, and the java launcher keeps the
        // later definition of a property.
        ConsoleRun run = install(List.of("-Dinstall4j.baseDir=" + Files.createDirectories(dir.resolve("app/bin"))));
        assertTrue(run.out().contains("dialog Error: There was an error while installing the symbolic links."), run.out());
        // A failed installation leaves no link directory behind.
        assertFalse(Files.exists(dir.resolve("links")));
    }

    private ConsoleRun install(List<String> properties) throws Exception {
        Path configFile = Files.writeString(dir.resolve("config.xml"), "<config />");
        List<String> all = new ArrayList<>(List.of("-Dtest.configFile=" + configFile, "-Dinstall4j.symlinkDir=" + dir.resolve("links")));
        all.addAll(properties);
        return ConsoleRun.runMain(Driver.class.getName(), all);
    }

    /**
     * Runs the action in the IDE with the dialogs closed as they come.
     */
    public static class Driver {
        public static void main(String[] args) throws Exception {
            // Both setup calls come before the action, which runs with a fresh project context.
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
            // Exits explicitly so the child ends even though the Swing threads started by the
            // dialogs may still be running.
            System.exit(0);
        }
    }
}
