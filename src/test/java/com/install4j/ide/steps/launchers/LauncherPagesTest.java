/*
 * Exercises the launcher wizard pages, the class path, VM parameter, association and launchd
 * dialogs, the variable chooser's start directory and undo of list edits. Before each test a fresh
 * project window is opened in the temporary directory, and afterwards all windows are closed.
 * Dialogs are opened with invokeLater, or through GuiTestSupport.start when the result is needed.
 * The test thread then waits for the modal dialog, changes its components on the event thread and
 * presses the default button. Helpers such as addLauncher, editLastLauncher, finish,
 * saveAndReload, button, all, waitFor and last come from LauncherWizardTest. Results are checked
 * either in the live project or after a save and reload.
 */
package com.install4j.ide.steps.launchers;

import com.install4j.associations.*;
import com.install4j.b.b.classpath.ClassPathList;
import com.install4j.c.d.b.filelist.*;
import com.install4j.c.d.b.variablechooser.AbstractVariableChooser;
import com.install4j.c.d.b.variablechooser.TextVariableChooser;
import com.install4j.codesigning.ui.MacCodeSigningStep;
import com.install4j.config.ProjectConfig;
import com.install4j.config.distribution.DirectoryEntry2;
import com.install4j.config.launcher.*;
import com.install4j.config.macos.LaunchdService;
import com.install4j.config.macos.MacosArchiveMedia;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.settings.CodeSigningConfig;
import com.install4j.dsl.annotations.*;
import com.install4j.editor.entries.*;
import com.install4j.gui.icon.*;
import com.install4j.gui.launcher.*;
import com.install4j.splash.position.TextPositionDialog;
import com.install4j.ide.gui.components.UnixModeField;
import com.install4j.launchd.*;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.steps.*;
import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.gui.GuiTestSupport;
import com.welneria.internal.gui.selector.files.FileListSelector;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.*;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static com.install4j.ide.steps.launchers.LauncherWizardTest.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The launcher wizard's pages through their own components, the list edits' undo and the lists of
 * the macOS code signing and media pages.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class LauncherPagesTest {
    /**
     * A new directory for each test; the project, the Java source and its compiled classes all
     * live under it.
     */
    @TempDir Path dir;
    private MainWindow window;
    private ProjectConfig project;

    @BeforeEach
    void open() throws Exception {
        window = openProject(dir);
        // The project is taken from the window's context, so the assertions see the same objects
        // the GUI edits.
        project = window.getContext().getProject();
    }

    @AfterEach
    void close() throws Exception {
        // Closes the windows the test left open, so leftover dialogs cannot be found by the next
        // test's waitForDialog.
        closeWindows();
    }

    @Test
    void mainClassIsChosenFromTheClassesOnTheClassPath() throws Exception {
        // Writes a one-class source file, which is compiled next into dist.
        Path source = Files.createDirectories(dir.resolve("src/hello")).resolve("Main.java");
        Files.writeString(source, "package hello; public class Main { public static void main(String[] a) {} }");
        // The system compiler returns 0 on success. getSystemJavaCompiler returns null when no JDK
        // compiler is available, so this line needs a JDK.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.resolve("dist").toString(), source.toString()));
        DirectoryEntry2 files = new DirectoryEntry2(project);
        // dist is added as a directory entry of the project's files, so the compiled hello.Main is
        // part of the project the chooser works on.
        files.setFile(dir.resolve("dist").toString());
        project.getFileSettings().addEntry(files);
        addLauncher(window, new ArrayList<>(), Map.of());
        JDialog wizard = editLastLauncher(window, "Java invocation");
        ClassPathEditor classPath = all(wizard, ClassPathEditor.class).get(0);
        // One entry of each kind is added in this order, and the indices 0 to 3 checked after the
        // reload follow it.
        for (String type : List.of("Directory", "Archive", "Scan directory", "Environment variable")) {
            SwingUtilities.invokeLater(classPath::doAdd);
            ClassPathEntryDialog dialog = GuiTestSupport.waitForDialog(ClassPathEntryDialog.class);
            GuiTestSupport.onEdt(() -> {
                button(dialog, JRadioButton.class, type).doClick();
                // Directory gets ".", Archive gets "a.jar", and the other two get "LIB".
                all(dialog, JTextField.class).get(0).setText(Map.of("Directory", ".", "Archive", "a.jar").getOrDefault(type, "LIB"));
                // The first checkbox is cleared only for the archive, which is why isFailOnError
                // is expected to be false for entry 1 alone.
                all(dialog, JCheckBox.class).get(0).setSelected(!type.equals("Archive"));
                dialog.getRootPane().getDefaultButton().doClick();
            });
        }
        // The list may change after the dialog has closed, so the test polls until all four
        // entries are present.
        waitFor(() -> classPath.getElements().size() == 4);
        SwingUtilities.invokeLater(() -> GuiTestSupport.find(wizard, JButton.class, JavaInvocationConfigPanel.chooseMainClassButtonName).doClick());
        MainClassDialog chooser = GuiTestSupport.waitForDialog(MainClassDialog.class);
        // The chooser fills its list after it opens, so the test waits for at least one class
        // before selecting index 0.
        waitFor(() -> !chooser.getListModel().isEmpty());
        GuiTestSupport.onEdt(() -> {
            chooser.getList().setSelectedIndex(0);
            chooser.getRootPane().getDefaultButton().doClick();
        });
        SwingUtilities.invokeLater(() -> GuiTestSupport.find(wizard, JButton.class, JavaInvocationConfigPanel.configureVersionSpecificButtonName).doClick());
        VmParametersDialog vmDialog = GuiTestSupport.waitForDialog(VmParametersDialog.class);
        GuiTestSupport.onEdt(() -> {
            VmParametersTable table = GuiTestSupport.find(vmDialog, VmParametersTable.class, null);
            table.addItem();
            // Drops any cell editor left open by addItem, so it cannot overwrite the values set
            // directly in the model next.
            table.getTable().removeEditor();
            // Column 0 holds the Java version and column 1 the VM option; only the option line is
            // checked after the reload.
            table.getTable().setValueAt("21", 0, 0);
            table.getTable().setValueAt("-Xmx1g", 0, 1);
            vmDialog.getRootPane().getDefaultButton().doClick();
        });
        finish(wizard, new ArrayList<>(), Map.of());
        JavaLauncherConfig java = last(saveAndReload(window, dir)).getExecutableSettings().getJavaLauncherConfig();
        assertEquals("hello.Main", java.getMainClass(false));
        // Expanded entries come back in insertion order, so each index is cast to the type added
        // at that position.
        List<ConfigSection> entries = java.getClassPath().getExpandedEntries(false);
        assertEquals(".", ((ClassPathList.Directory)entries.get(0)).resolveLocation(false));
        assertEquals("a.jar", ((ClassPathList.Archive)entries.get(1)).resolveLocation(false));
        assertFalse(((ClassPathList.Archive)entries.get(1)).isFailOnError());
        assertEquals("LIB", ((ClassPathList.ScanDirectory)entries.get(2)).resolveLocation(false));
        assertEquals("LIB", ((ClassPathList.EnvVar)entries.get(3)).getName(false));
        assertEquals("-Xmx1g", java.getVmOptions().getVmOptions().get(0).getLine(false));
    }

    @Test
    void cancellingTheEditOfAClassPathEntryLeavesItUnchanged() throws Exception {
        addLauncher(window, new ArrayList<>(), Map.of());
        ClassPathEditor classPath = all(editLastLauncher(window, "Java invocation"), ClassPathEditor.class).get(0);
        SwingUtilities.invokeLater(classPath::doAdd);
        ClassPathEntryDialog dialog = GuiTestSupport.waitForDialog(ClassPathEntryDialog.class);
        GuiTestSupport.onEdt(() -> {
            button(dialog, JRadioButton.class, "Directory").doClick();
            all(dialog, JTextField.class).get(0).setText(".");
            dialog.getRootPane().getDefaultButton().doClick();
        });
        waitFor(() -> classPath.getElements().size() == 1);
        // The edit dialog is opened with invokeLater because it is modal; the test then types a
        // new path and cancels.
        SwingUtilities.invokeLater(classPath::editItem);
        ClassPathEntryDialog editor = GuiTestSupport.waitForDialog(ClassPathEntryDialog.class);
        GuiTestSupport.onEdt(() -> {
            all(editor, JTextField.class).get(0).setText("other");
            editor.getCancelButton().doClick();
        });
        // An empty task on the event thread drains the events still queued, so the cancel has been
        // fully handled before the entry is read.
        GuiTestSupport.onEdt(() -> {});
        assertEquals(".", ((ClassPathList.Directory)classPath.getElements().get(0)).resolveLocation(false));
    }

    @Test
    void versionInfoIconAndSplashScreenAreSaved() throws Exception {
        // The image is 120 pixels wide, and the splash width asserted at the end must match that
        // width.
        File image = dir.resolve("splash.png").toFile();
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", image);
        // Each key is a page title and its action runs on that page while the new launcher is
        // being added.
        addLauncher(window, new ArrayList<>(), Map.of(
                "Windows version info", page -> {
                    button(page, JCheckBox.class, "Generate version info resource").setSelected(true);
                    // Every text field of the page gets "2.1"; only the internal name is asserted.
                    all(page, JTextField.class).forEach(field -> field.setText("2.1"));
                },
                "Icon", page -> {
                    GuiTestSupport.find(page, JCheckBox.class, CustomIconPanel.CUSTOMIZE_ICON_CHECKBOX).doClick();
                    // The relative file is stored as given; the assertion compares the plain File,
                    // not an absolute path.
                    GuiTestSupport.find(page, ImageFileSelector.class, null).setFiles(new File[] {new File("icon16.png")});
                },
                "Splash screen", page -> {
                    button(page, JCheckBox.class, "Show splash screen").setSelected(true);
                    GuiTestSupport.find(page, JTextField.class, null).setText(image.getPath());
                }));
        JDialog wizard = editLastLauncher(window, "Text lines");
        // Both clicks go into one task, because the button opens a modal position dialog that
        // would block the event thread.
        SwingUtilities.invokeLater(() -> {
            button(wizard, JCheckBox.class, "Show lines with text on the splash screen").doClick();
            button(wizard, JButton.class, SplashTextLinesPage.BUTTON_LABEL).doClick();
        });
        TextPositionDialog positionDialog = GuiTestSupport.waitForDialog(TextPositionDialog.class);
        // Confirms the text position dialog with its defaults; only the splash settings made
        // earlier are asserted.
        GuiTestSupport.onEdt(() -> positionDialog.getRootPane().getDefaultButton().doClick());
        finish(wizard, new ArrayList<>(), Map.of());
        // Checked in the live project without a reload, right after the wizard closed.
        Launcher2 launcher = last(project.getLaunchers().getItems());
        assertTrue(launcher.getExecutableSettings().getExecutable().getVersionInfo().isIncluded());
        assertEquals("2.1", launcher.getExecutableSettings().getExecutable().getVersionInfo().getInternalName(false));
        assertEquals(List.of(new File("icon16.png")), launcher.getIconImageFiles());
        assertTrue(launcher.getExecutableSettings().getSplashScreenConfig().isShow());
        assertEquals(image.getPath(), launcher.getExecutableSettings().getSplashScreenConfig().getBitmapFile(false));
        assertEquals(120, launcher.getExecutableSettings().getSplashScreenConfig().getWidth());
    }

    @Test
    void unixMacosAndRuntimeOptionsAreSaved() throws Exception {
        addLauncher(window, new ArrayList<>(), Map.of(
                "Unix options", page -> GuiTestSupport.find(GuiTestSupport.find(page, UnixModeField.class, null), JTextField.class, null).setText("700"),
                "Redirection", page -> { button(page, JCheckBox.class, "Redirect stdout").doClick(); all(page, JTextField.class).get(1).setText("out.log"); },
                "Single instance mode", page -> button(page, JCheckBox.class, SingleInstanceConfigPanel.SINGLE_INSTANCE_LABEL).setSelected(true),
                "Windows manifest options", page -> button(page, JRadioButton.class, ExecutionLevel.REQUIRE_ADMINISTRATOR.toString()).doClick(),
                "Native libraries", page -> GuiTestSupport.find(page, FileListSelector.class, null).setFiles(List.of("lib"))));
        JDialog wizard = editLastLauncher(window, "macOS options");
        for (String type : List.of("URL Handler", "File Association")) {
            SwingUtilities.invokeLater(() -> GuiTestSupport.find(wizard, AssociationListPanel.class, null).doAdd());
            CompileTimeAssociationDialog dialog = GuiTestSupport.waitForDialog(CompileTimeAssociationDialog.class);
            GuiTestSupport.onEdt(() -> {
                button(dialog, JRadioButton.class, type).doClick();
                // Only showing fields are filled, so fields of the association type not selected
                // keep their values.
                all(dialog, JTextField.class).stream().filter(Component::isShowing).forEach(field -> field.setText("hello"));
                dialog.getRootPane().getDefaultButton().doClick();
            });
        }
        selectStep(wizard, "VM options file");
        GuiTestSupport.onEdt(() -> button(wizard, JRadioButton.class, VmOptionsFileMode.CONTENT.toString()).doClick());
        // The variable chooser opens a popup menu instead of a dialog, so the test first waits for
        // the menu manager to report a selected path.
        SwingUtilities.invokeLater(() -> GuiTestSupport.find(GuiTestSupport.find(wizard, VmOptionsFileStep.class, null), TextVariableChooser.class, null).doClick());
        waitFor(() -> MenuSelectionManager.defaultManager().getSelectedPath().length > 0);
        // The first element of the selected path is the popup; the item whose text contains
        // "Launcher" opens an input dialog for the variable name.
        SwingUtilities.invokeLater(() -> all((JPopupMenu)MenuSelectionManager.defaultManager().getSelectedPath()[0], JMenuItem.class).stream()
                .filter(item -> item.getText().contains("Launcher")).findFirst().orElseThrow().doClick());
        BaseDialog input = GuiTestSupport.waitForDialog(BaseDialog.class);
        GuiTestSupport.onEdt(() -> {
            GuiTestSupport.find(input, JTextField.class, null).setText("launcher.dir");
            input.getRootPane().getDefaultButton().doClick();
        });
        finish(wizard, new ArrayList<>(), Map.of());
        Launcher2 launcher = last(saveAndReload(window, dir));
        ExecutableConfig executable = launcher.getExecutableSettings().getExecutable();
        assertEquals("700", launcher.getUnixMode());
        assertEquals("hello", launcher.getMacAssociationsOfType(UrlHandler.class).get(0).getScheme(false));
        assertEquals("hello", launcher.getMacAssociationsOfType(FileAssociation.class).get(0).getExtension(false));
        // Yields null while stdout redirection is off, so a stored file name alone cannot make
        // this pass.
        assertEquals("out.log", executable.isRedirectStdout() ? executable.getStdoutFile(false) : null);
        assertTrue(executable.isSingleInstance());
        assertEquals(ExecutionLevel.REQUIRE_ADMINISTRATOR, executable.getExecutionLevel());
        assertEquals(List.of("lib"), launcher.getExecutableSettings().getJavaLauncherConfig().getNativeLibraryDirectories().getDirectories(false));
        // The name typed into the input dialog must come back wrapped as a launcher variable
        // reference in the options content.
        assertEquals("${launcher:launcher.dir}", launcher.getVmOptionsFile().getContent(false));
    }

    @Test
    void anInvalidUnixModeFailsTheVmOptionsFilePageWithContent() throws Exception {
        addLauncher(window, new ArrayList<>(), Map.of());
        JDialog wizard = editLastLauncher(window, "VM options file");
        VmOptionsFileStep step = GuiTestSupport.find(wizard, VmOptionsFileStep.class, null);
        GuiTestSupport.onEdt(() -> {
            button(step, JRadioButton.class, VmOptionsFileMode.CONTENT.toString()).doClick();
            GuiTestSupport.find(step, JTextArea.class, null).setText("-Xmx512m");
            // "abc" is not a valid Unix mode; it is set while the page is in content mode,
            // together with some options text.
            GuiTestSupport.find(GuiTestSupport.find(step, UnixModeField.class, null), JTextField.class, null).setText("abc");
        });
        // validatePage can show a modal message, so it runs through GuiTestSupport.start rather
        // than on the event thread.
        CompletableFuture<Boolean> valid = GuiTestSupport.start(step::validatePage);
        // the page tells the user about the mode in a modal message
        waitFor(() -> valid.isDone() || Arrays.stream(wizard.getOwnedWindows()).anyMatch(Component::isShowing));
        // Disposing the message windows owned by the wizard lets validatePage return its result.
        GuiTestSupport.onEdt(() -> Arrays.stream(wizard.getOwnedWindows()).forEach(message -> message.dispose()));
        assertFalse(GuiTestSupport.get(valid));
    }

    @Test
    void aChosenFilesystemRootIsWhereTheNextPathDialogStarts() throws Exception {
        // Any root will do, since the assertion only compares the root that was picked.
        File root = File.listRoots()[0];
        List<File> startDirectories = new ArrayList<>();
        // answers like a dialog in which the user picked the root
        FileChooser chooser = new FileChooser() {
            @Override
            public boolean select() {
                // Records the directory the chooser starts in on every call before pretending the
                // root was picked.
                startDirectories.add(getCurrentDirectory());
                setSelectedFile(root);
                return true;
            }
        };
        GuiTestSupport.onEdt(() -> AbstractVariableChooser.chooseFromDialog(chooser, project));
        GuiTestSupport.onEdt(() -> AbstractVariableChooser.chooseFromDialog(chooser, project));
        // Index 1 is the start directory of the second call, which must be the root picked during
        // the first call.
        assertEquals(root, startDirectories.get(1));
    }

    @Test
    void launchDaemonIsAddedToTheMacosBundleArchive() throws Exception {
        // Step 4 of the main window is the one with the "Add media file" button.
        SwingUtilities.invokeAndWait(() -> window.selectStep(window.getSteps().get(4)));
        SwingUtilities.invokeLater(() -> button(window.getSelectedStep(), JButton.class, "Add media file").doClick());
        JDialog wizard = GuiTestSupport.waitForDialog(JDialog.class);
        JButton next = wizard.getRootPane().getDefaultButton();
        // The wizard's page title is the JLabel that is the first child of its content pane.
        JLabel title = (JLabel)wizard.getContentPane().getComponent(0);
        JComboBox<?> typeBox = GuiTestSupport.find(wizard, JComboBox.class, null);
        // The media type is chosen by the item's display text, not by its position in the combo
        // box.
        GuiTestSupport.onEdt(() -> typeBox.setSelectedIndex(IntStream.range(0, typeBox.getItemCount())
                .filter(i -> typeBox.getItemAt(i).toString().equals("macOS single bundle archive")).findFirst().orElseThrow()));
        // Presses Next at most 10 times, stopping as soon as the launchd page is shown.
        for (int i = 0; i < 10 && !title.getText().equals("Launch agents and daemons"); i++) {
            GuiTestSupport.onEdt(next::doClick);
        }
        SwingUtilities.invokeLater(() -> all(wizard, LaunchdListPanel.class).get(0).doAdd());
        LaunchdEntriesPanel dialog = GuiTestSupport.waitForDialog(LaunchdEntriesPanel.class);
        GuiTestSupport.onEdt(() -> {
            button(dialog, JRadioButton.class, "Launch Daemon").doClick();
            // Every visible field gets the identifier, which is later checked on the daemon entry.
            all(dialog, JTextField.class).stream().filter(Component::isShowing).forEach(field -> field.setText("com.hello.daemon"));
            dialog.getRootPane().getDefaultButton().doClick();
        });
        // The entry reaches the list after the dialog has closed, so the test waits for it before
        // moving on.
        waitFor(() -> !all(wizard, LaunchdListPanel.class).get(0).getElements().isEmpty());
        // Up to 20 more presses to leave the wizard; the media is then polled for because it can
        // be added after the dialog goes away.
        for (int i = 0; i < 20 && wizard.isShowing(); i++) {
            GuiTestSupport.onEdt(next::doClick);
        }
        waitFor(() -> !project.getInstallers().getItems().isEmpty());
        InstallerConfigBase media = last(project.getInstallers().getItems());
        LaunchdService service = ((MacosArchiveMedia)media).getServiceManagementEntries().get(0);
        // The radio button "Launch Daemon" has to produce the Daemon subtype, not a launch agent.
        assertInstanceOf(LaunchdService.Daemon.class, service);
        assertEquals("com.hello.daemon", service.getIdentifier(false));
    }

    @Test
    void excludedDirectoriesAndRemovedLaunchersComeBackWithUndo() throws Exception {
        Launcher2 launcher = addLauncher(window, new ArrayList<>(), Map.of());
        List<Launcher2> launchers = project.getLaunchers().getItems();
        SwingUtilities.invokeAndWait(() -> {
            ((LaunchersStep)window.getSelectedStep()).getList().setSelectedIndex(launchers.size() - 1);
            button(window.getSelectedStep(), JButton.class, "Remove").doClick();
        });
        assertFalse(launchers.contains(launcher));
        SwingUtilities.invokeAndWait(() -> window.getContext().getUndoManager().undo());
        // Undo has to put back the very instance that was removed, at the end of the list.
        assertSame(launcher, last(launchers));

        // Step 5 is the code signing step; its second child is the macOS signing sub-step.
        CodeSigningStep signing = (CodeSigningStep)window.getSteps().get(5);
        MacCodeSigningStep mac = (MacCodeSigningStep)signing.getChildren().get(1);
        SwingUtilities.invokeAndWait(() -> {
            window.selectStep(signing);
            signing.selectSubStep(mac);
            // Signing for macOS is switched on before the excluded directories chooser is used.
            button(mac, JCheckBox.class, "Sign macOS media files").doClick();
        });
        // The chooser button's name is the field's name followed by "ChooserButton".
        SwingUtilities.invokeLater(() -> GuiTestSupport.find(mac, JButton.class, MacCodeSigningStep.EXCLUDED_DIRS_FIELD + "ChooserButton").doClick());
        FileListDialog dialog = GuiTestSupport.waitForDialog(FileListDialog.class);
        GuiTestSupport.onEdt(() -> {
            GuiTestSupport.find(dialog, FileSelector.class, null).setFiles(new File[] {new File("Ext.app")});
            dialog.getRootPane().getDefaultButton().doClick();
        });
        CodeSigningConfig config = project.getTemplates().getCodeSigning();
        // The list is written after the dialog closes, so the test polls before comparing it.
        waitFor(() -> !config.getMacExcludedDirs().isEmpty());
        assertEquals(List.of("Ext.app"), config.getMacExcludedDirs());
        // One undo must clear the excluded directories again, leaving an empty list.
        SwingUtilities.invokeAndWait(() -> window.getContext().getUndoManager().undo());
        assertEquals(List.of(), config.getMacExcludedDirs());
    }
}
