/*
 * Drives configuration sub-steps of the main window through their Swing components, saves the
 * project, and reloads the project file to check each value. prepare adds a media directory in the
 * test directory, one disabled merged project and one Unix archive media; the tests rely on these
 * as merged project 0 and media 0. Component work runs on the event thread through onEdt. An
 * action that opens a modal dialog is started with start, its dialog is found with waitForDialog
 * and answered on the event thread, and the started call is then awaited with get so that its
 * effect is complete before the next step.
 */
package com.install4j.steps;

import com.install4j.compilervariables.*;
import com.install4j.config.ProjectConfig;
import com.install4j.config.application.CustomCode;
import com.install4j.config.component.Component2;
import com.install4j.config.distribution.DirectoryEntry2;
import com.install4j.config.distribution.VariableEntry;
import com.install4j.config.media.UnixArchiveMedia;
import com.install4j.config.settings.MergedProject;
import com.install4j.customcode.entry.*;
import com.install4j.editor.binding.*;
import com.install4j.editor.model.VariablePanel;
import com.install4j.files.steps.*;
import com.install4j.frontend.steps.tree.entry.EntryWizard;
import com.install4j.gui.steps.general.merge.MergedProjectsPanel;
import com.install4j.gui.steps.installer.CustomCodeStep;
import com.install4j.searchsequence2.*;
import com.install4j.tree.entry.*;

import java.awt.*;
import java.io.File;
import java.nio.file.*;
import java.util.List;
import java.util.concurrent.*;

import javax.swing.*;
import javax.swing.text.Position;

import org.junit.jupiter.api.*;

import static com.welneria.internal.gui.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/** Edits sub-steps of the main window through their components, saves and reads the project file back. */
class FilesAndVariablesTest extends StepsTestBase {
    @Override
    void prepare(ProjectConfig template) {
        template.getTemplates().setMediaDir(dir.resolve("media").toString());
        MergedProject merged = new MergedProject(template);
        // Disabled here so that clicking "Enabled" in the first test turns it on.
        merged.setEnabled(false);
        template.getTemplates().getMergedProjects().setProjects(List.of(merged));
        // Its variable overrides receive the value "special" in the compiler variable test.
        template.getInstallers().addItem(new UnixArchiveMedia(template));
    }

    @Test
    void mediaFileOptionsProjectOptionsAndMergedProjects() throws Exception {
        MediaFileOptionsStep media = open(0, MediaFileOptionsStep.class);
        onEdt(() -> find(media, BoundTextField.class, MediaFileOptionsStep.MEDIA_PATTERN_FIELD).setTextUntracked("${compiler:sys.shortName}_x"));
        ProjectOptionsStep options = open(0, ProjectOptionsStep.class);
        // The current backup flag is read first, so the check after one click holds for either
        // default.
        boolean backup = window.getContext().getProject().getTemplates().isBackupOnSave();
        onEdt(() -> find(options, UndoableCheckBox.class, ProjectOptionsStep.BACKUP_ON_SAVE_CHECKBOX).doClick());
        MergedProjectsPanel merged = find(open(0, MergedProjectsStep.class), MergedProjectsPanel.class, null);
        onEdt(() -> merged.selectIndex(0, true));
        // editItem does not return until its modal dialog closes, so it runs through start and is
        // awaited only after the dialog has been answered.
        CompletableFuture<Object> edit = start(Executors.callable(merged::editItem));
        JDialog dialog = waitForDialog(JDialog.class);
        onEdt(() -> {
            // Each click toggles a checkbox. The expected string shows the project turned on,
            // launcher merging turned off and style merging turned on, while files and installer
            // applications keep their values.
            click(dialog, "Enabled");
            click(dialog, "Merge launchers");
            click(dialog, "Merge styles");
            click(dialog, "OK");
        });
        get(edit);

        ProjectConfig saved = saveAndReload();
        assertEquals("${compiler:sys.shortName}_x", saved.getTemplates().getMediaFilePattern(false));
        assertEquals(!backup, saved.getTemplates().isBackupOnSave());
        MergedProject project = saved.getTemplates().getMergedProjects().getProjects().get(0);
        assertEquals("true true false true true", project.isEnabled() + " " + project.isMergeFiles() + " " + project.isMergeLaunchers() + " " + project.isMergeInstallerApplications() + " " + project.isMergeStyles());
    }

    @Test
    void addingAMergedProjectMarksTheProjectChangedAlsoAfterAnEarlierEditIsUndone() throws Exception {
        MediaFileOptionsStep media = open(0, MediaFileOptionsStep.class);
        onEdt(() -> find(media, BoundTextField.class, MediaFileOptionsStep.MEDIA_PATTERN_FIELD).setTextUntracked("x"));
        MergedProjectsPanel merged = find(open(0, MergedProjectsStep.class), MergedProjectsPanel.class, null);
        CompletableFuture<Object> add = start(Executors.callable(merged::addItem));
        JFileChooser chooser = find(waitForDialog(JDialog.class), JFileChooser.class, null);
        onEdt(() -> {
            chooser.setSelectedFile(dir.resolve("other.install4j").toFile());
            chooser.approveSelection();
        });
        get(add);
        assertTrue(window.getContext().isModified());
        onEdt(() -> window.getContext().getUndoManager().undo());
        // Undo must not clear the modified flag, because the file on disk still lacks the merged
        // project; redo must leave it set as well.
        assertTrue(window.getContext().isModified(), "the merged project is not in the file");
        onEdt(() -> window.getContext().getUndoManager().redo());
        assertTrue(window.getContext().isModified());
    }

    @Test
    void compilerVariableChosenInTheDialogAndOverriddenForAMediaFile() throws Exception {
        CompilerVariablesManager manager = find(open(0, CompilerVariablesStep.class), CompilerVariablesManager.class, null);
        onEdt(() -> {
            // A new variable is created, and column 1 of the first row of the media override table
            // gives it the value "special" for the single media file.
            manager.getTreeComponent().getNewContentAction().actionPerformed(null);
            find(manager, MediaOverrideTable.class, null).getTable().setValueAt("special", 0, 1);
        });
        // The insert command and the "Edit..." button each open a modal dialog, so both run
        // through start. The inner frame is closed and awaited before the outer dialog.
        onEdt(find(manager, CompilerVariableTextField.class, null)::doClick);
        CompletableFuture<Object> choose = start(() -> click(null, "Insert Compiler Variable"));
        CompilerVariablesDialog dialog = waitForDialog(CompilerVariablesDialog.class);
        CompletableFuture<Object> edit = start(() -> click(dialog, "Edit..."));
        CompilerVariablesFrame frame = waitForDialog(CompilerVariablesFrame.class);
        onEdt(() -> {
            CompilerVariablesManager frameManager = find(frame, CompilerVariablesManager.class, null);
            frameManager.getTreeComponent().getNewContentAction().actionPerformed(null);
            // The second variable, created in the frame, gets the value "other"; the assertions
            // show it is saved as variable2.
            find(frameManager, BoundTextField.class, VariableOverridePanel.VALUE_FIELD_NAME).setTextUntracked("other");
            frame.getOkButton().doClick();
        });
        get(edit);
        onEdt(() -> {
            // getNextMatch, searching from row 0, finds the row whose text starts with variable2.
            // OK then inserts its reference into the first variable, giving ${compiler:variable2}.
            dialog.getTree().setSelectionPath(dialog.getTree().getNextMatch("variable2", 0, Position.Bias.Forward));
            dialog.getOkButton().doClick();
        });
        get(choose);

        ProjectConfig saved = saveAndReload();
        assertEquals("${compiler:variable2}", saved.getTemplates().getCompilerVariables().findValue("variable"));
        assertEquals("other", saved.getTemplates().getCompilerVariables().findValue("variable2"));
        assertEquals("special", saved.getInstallers().getItems().get(0).getVariableOverrides().findValue("variable"));
    }

    @Test
    void distributionTreeResultsFileOptionsAndComponents() throws Exception {
        // A real file is needed so the results step can show app.jar under the added directory.
        Files.createDirectories(dir.resolve("dist/lib"));
        Files.writeString(dir.resolve("dist/lib/app.jar"), "jar");
        DistributionTreeStep tree = open(1, DistributionTreeStep.class);
        // answer fills in the file chooser opened by the add-directory action with the dist
        // directory.
        answer(start(Executors.callable(() -> tree.getTree().getAddDirectoryAction().actionPerformed(null))), dir.resolve("dist").toString());
        CompletableFuture<Object> addVariable = start(Executors.callable(() -> tree.getTree().getNewContentAction().actionPerformed(null)));
        EntryWizard wizard = waitForDialog(EntryWizard.class);
        onEdt(() -> {
            // The wizard's first page picks the entry type; after Next, the variable name is set
            // and the compiler variable page finishes the wizard.
            click(wizard, EntryType.VARIABLE.toString());
            click(wizard, "Next >");
            find(wizard, JTextField.class, VariablePanel.VARIABLE_NAME_FIELD_NAME).setText("jars");
            click(find(wizard, CompilerVariablePage.class, null), "Finish");
        });
        get(addVariable);
        JTree results = find(open(1, ResultsStep.class), JTree.class, null);
        assertNotNull(results.getNextMatch("app.jar", 0, Position.Bias.Forward));
        FileOptionsStep options = open(1, FileOptionsStep.class);
        onEdt(() -> find(options, BoundTextField.class, FileOptionsStep.GLOBAL_EXCLUDES_NAME).setTextUntracked("~,.bak"));
        ComponentsStep components = open(1, ComponentsStep.class);
        // Each Add Component opens an input dialog whose answer becomes the component name: Core
        // first, Docs second.
        answer(start(() -> click(components, "Add Component")), "Core");
        answer(start(() -> click(components, "Add Component")), "Docs");
        // Row 1 is Docs, the component the assertions below read back.
        onEdt(() -> components.getTree().setSelectionRow(1));
        CompletableFuture<Object> edit = start(() -> click(components, "Edit"));
        JDialog dialog = waitForDialog(JDialog.class);
        onEdt(() -> {
            find(dialog, JTextField.class, null).setText("The manuals");
            // Each line of the text area becomes one fileset entry, here doc and license.txt.
            find(dialog, JTextArea.class, null).setText("doc\nlicense.txt");
            // Selecting the first list entry makes Docs depend on Core, which is the id checked
            // last.
            find(dialog, JList.class, null).setSelectedIndex(0);
            click(dialog, "OK");
        });
        get(edit);

        ProjectConfig saved = saveAndReload();
        // Entry 0 is the added directory and entry 1 the variable, in the order they were added.
        assertEquals(dir.resolve("dist").toString(), ((DirectoryEntry2) saved.getFileSettings().getEntries(false).get(0)).getFile(false));
        assertEquals("jars", ((VariableEntry) saved.getFileSettings().getEntries(false).get(1)).getName(false));
        assertEquals("~,.bak", saved.getFileSettings().getGlobalExcludeSuffixes(false));
        assertEquals("Core", saved.getFileSettings().getComponents().get(0).toString());
        Component2 docs = (Component2) saved.getFileSettings().getComponents().get(1);
        assertEquals("The manuals", docs.getDescription(false));
        assertEquals(List.of("doc", "license.txt"), docs.getFileset().getEntries().stream().map(entry -> entry.resolveLocation(false)).toList());
        assertEquals(List.of(saved.getFileSettings().getComponents().get(0).getId()), docs.getDependencies());
    }

    @Test
    void customCodeArchiveIsAutoSaved() throws Exception {
        ProjectOptionsStep options = open(0, ProjectOptionsStep.class);
        // Auto save is toggled through its checkbox before the custom code archive is added.
        onEdt(() -> find(options, UndoableCheckBox.class, ProjectOptionsStep.AUTO_SAVE_CHECKBOX).doClick());
        CustomCodeListPanel list = find(open(3, CustomCodeStep.class), CustomCodeListPanel.class, null);
        CompletableFuture<Object> add = start(Executors.callable(list::addItem));
        CustomCodeEntryDialog dialog = waitForDialog(CustomCodeEntryDialog.class);
        onEdt(() -> {
            find(dialog, JRadioButton.class, "ARCHIVE").doClick();
            find(find(dialog, ArchiveEntryType.class, null), JTextField.class, null).setText("lib/code.jar");
            dialog.getOkButton().doClick();
        });
        get(add);
        // the window saves the edited project when the auto save time is up
        onEdt(window.getContext()::autoSave);

        // The project is read from disk without any call to saveProject, so the archive entry can
        // only have been written by autoSave.
        ProjectConfig saved = ProjectConfig.loadFromPath(dir.resolve("p.install4j").toString());
        assertEquals("lib/code.jar", ((CustomCode.ArchiveEntry) saved.getMedia().getCustomCode().getHandlers().get(0)).resolveLocation(false));
    }

    private <T extends WizardStep> T open(int stepIndex, Class<T> type) throws Exception {
        // Both selections run on the event thread: the top-level step first, then its sub-step of
        // the requested type.
        AbstractStep step = window.getSteps().get(stepIndex);
        onEdt(() -> {
            window.selectStep(step);
            step.selectSubStep(window.getContext().getStep(type));
        });
        return window.getContext().getStep(type);
    }

    private ProjectConfig saveAndReload() throws Exception {
        // saveProject returns false when it refuses to save; the collected messages are shown in
        // the failure so the reason is visible.
        assertTrue(get(start(() -> window.saveProject(false))), messages.toString());
        // Reloading from disk makes the assertions check what was written, not the objects in
        // memory.
        return ProjectConfig.loadFromPath(dir.resolve("p.install4j").toString());
    }

    /** Answers the file chooser or input dialog that the started call shows. */
    private static void answer(CompletableFuture<?> call, String answer) throws Exception {
        JDialog dialog = waitForDialog(JDialog.class);
        onEdt(() -> {
            // A file chooser is answered by selecting and approving the path; otherwise the dialog
            // is treated as an input dialog.
            JFileChooser chooser = find(dialog, JFileChooser.class, null);
            if (chooser != null) {
                chooser.setSelectedFile(new File(answer));
                chooser.approveSelection();
            } else {
                // The input value is set first, because setting the value closes the option pane's
                // dialog.
                find(dialog, JOptionPane.class, null).setInputValue(answer);
                find(dialog, JOptionPane.class, null).setValue(JOptionPane.OK_OPTION);
            }
        });
        get(call);
    }
}
