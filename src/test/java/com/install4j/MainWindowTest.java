/*
 * Checks the main window set up by MainWindowTestBase: its steps and menus, help opening the topic
 * for the shown step, and undoing an edit before saving. It also covers a dry run's log, clearing
 * recent projects in the preferences, and the version in the about dialog. Actions run on the
 * event thread. Results that arrive later, such as the file written by the help command or text in
 * the build output, are polled for in rounds of 50 ms.
 */
package com.install4j;

import com.install4j.actions.AboutAction;
import com.install4j.actions.DryRunAction;
import com.install4j.actions.HelpAction;
import com.install4j.actions.PreferencesAction;
import com.install4j.config.ConfigPaths;
import com.install4j.config.ProjectConfig;
import com.install4j.editor.binding.BoundTextField;
import com.install4j.launcher.AbstractLauncher;
import com.install4j.searchsequence2.ApplicationInfoStep;
import com.install4j.steps.AbstractStep;
import com.install4j.steps.BuildStep;
import com.welneria.internal.gui.EdtUtil;
import com.welneria.internal.gui.text.OutputTextPane;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MainWindowTest extends MainWindowTestBase {

    @Test
    void theWindowHoldsTheStepsAndMenusAndHelpOpensTheShownStepsTopic() throws Exception {
        assertEquals(List.of("General Settings", "Files", "Launchers", "Installer", "Media", "Code Signing", "Build"),
                window.getSteps().stream().map(AbstractStep::getTitle).toList());
        assertEquals("General Settings", window.getSelectedStep().getTitle());
        assertEquals(List.of("Project", "Edit", "Build", "Tools", "Help"),
                Arrays.stream(window.getJMenuBar().getSubElements()).map(menu -> ((JMenu) menu).getText()).toList());
        // Menu 2 is Build, and its first item starts a build.
        assertEquals("Build Project", window.getJMenuBar().getMenu(2).getItem(0).getText());

        Path log = dir.resolve("opened.txt");
        // The script appends its first argument to opened.txt; install4j.desktopCommand routes
        // help through it, so the URL it receives can be read back.
        Path opener = Files.writeString(dir.resolve("opener.sh"), "#!/bin/sh\necho \"$1\" >> " + log + "\n");
        assertTrue(opener.toFile().setExecutable(true));
        System.setProperty("install4j.desktopCommand", opener.toString());
        SwingUtilities.invokeAndWait(() -> {
            // Step 6 is Build, so help is expected to open the build concepts topic.
            window.selectStep(window.getSteps().get(6));
            window.getContext().getAction(HelpAction.class).actionPerformed(null);
        });
        assertInstanceOf(BuildStep.class, window.getSelectedStep());
        assertSame(window.getSelectedStep(), window.getContext().getStep(BuildStep.class));
        // Polls up to 100 rounds of 50 ms, about 5 seconds, for the script to write the log.
        for (int i = 0; i < 100 && !Files.exists(log); i++) {
            Thread.sleep(50);
        }
        assertEquals(AbstractLauncher.REDIR_URL + "?target=help&topic=install4j.concepts.build", Files.readString(log).trim());
    }

    @Test
    void anEditIsUndoneAndTheProjectSaved() throws Exception {
        ProjectConfig project = window.getContext().getProject();
        BoundTextField nameField = (BoundTextField) find(window, ApplicationInfoStep.FULL_NAME_FIELD);
        String oldName = project.getTemplates().getName(false);
        // Setting the field updates the project's full name at once, as the next assertion shows,
        // and the change can still be undone.
        SwingUtilities.invokeAndWait(() -> nameField.setTextUntracked("Edited Name"));
        assertEquals("Edited Name", project.getTemplates().getName(false));

        SwingUtilities.invokeAndWait(() -> window.getContext().getUndoManager().undo());
        assertEquals(oldName, project.getTemplates().getName(false));
        // Undo restores both the model and the bound field.
        assertEquals(oldName, nameField.getText());

        SwingUtilities.invokeAndWait(() -> nameField.setTextUntracked("Saved Name"));
        // saveProject runs on the event thread and must report success before the file is
        // reloaded.
        assertTrue(EdtUtil.callAndWait(() -> window.saveProject(false)));
        assertEquals("Saved Name", ProjectConfig.loadFromPath(dir.resolve("p.install4j").toString()).getTemplates().getName(false));
    }

    @Test
    void aDryRunFromTheBuildStepWritesItsLog() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            window.selectStep(window.getSteps().get(6));
            window.getContext().getAction(DryRunAction.class).actionPerformed(null);
        });
        OutputTextPane output = (OutputTextPane) find(window, OutputTextPane.class);
        // The dry run writes to the output pane later, so the pane is polled for up to about 5
        // seconds.
        for (int i = 0; i < 100 && !output.getText().contains("Build completed"); i++) {
            Thread.sleep(50);
        }
        assertTrue(output.getText().startsWith("Build completed in "), output.getText());
    }

    @Test
    void thePreferencesClearAndSaveTheRecentProjectsAndAboutShowsTheVersion() throws Exception {
        ConfigPaths settings = ConfigPaths.getInstance();
        // Adding the project and saving puts the test folder's path into the config file, and the
        // clear must remove it again.
        settings.addRecentProject(dir.resolve("p.install4j").toString());
        settings.saveConfig();
        assertTrue(Files.readString(settings.getConfigFile().toPath()).contains(dir.toString()));
        // invokeLater keeps the test thread free while the preferences dialog is open; answer then
        // presses the clear button and OK.
        SwingUtilities.invokeLater(() -> window.getContext().getAction(PreferencesAction.class).actionPerformed(null));
        answer("Clear the list of recent projects");
        answer("OK");
        // The config file may be rewritten only after the dialog closes, so it is polled until the
        // folder path is gone.
        for (int i = 0; i < 100 && Files.readString(settings.getConfigFile().toPath()).contains(dir.toString()); i++) {
            Thread.sleep(50);
        }
        assertTrue(settings.getRecentProjects().isEmpty());
        assertFalse(Files.readString(settings.getConfigFile().toPath()).contains(dir.toString()));

        SwingUtilities.invokeLater(() -> window.getContext().getAction(AboutAction.class).actionPerformed(null));
        // answer returns the window holding the Close button, and that window's first JLabel
        // carries the version string.
        assertEquals("install4j " + Install4JApplication.VERSION_STRING, ((JLabel) find(answer("Close"), JLabel.class)).getText());
    }
}
