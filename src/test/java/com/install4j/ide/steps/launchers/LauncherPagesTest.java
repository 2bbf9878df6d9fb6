package com.install4j.ide.steps.launchers;

import com.install4j.associations.AssociationListPanel;
import com.install4j.associations.CompileTimeAssociationDialog;
import com.install4j.associations.UrlHandlerPanel;
import com.install4j.b.b.classpath.ClassPathList;
import com.install4j.c.d.b.filelist.FileListDialog;
import com.install4j.c.d.b.filelist.FileSelector;
import com.install4j.codesigning.ui.MacCodeSigningStep;
import com.install4j.config.ProjectConfig;
import com.install4j.config.distribution.DirectoryEntry2;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.launcher.UrlHandler;
import com.install4j.config.macos.LaunchdService;
import com.install4j.config.macos.MacosArchiveMedia;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.settings.CodeSigningConfig;
import com.install4j.dsl.annotations.JavaLauncherConfig;
import com.install4j.editor.entries.ClassPathEditor;
import com.install4j.editor.entries.ClassPathEntryDialog;
import com.install4j.editor.entries.MainClassDialog;
import com.install4j.gui.icon.CustomIconPanel;
import com.install4j.gui.icon.ImageFileSelector;
import com.install4j.gui.launcher.JavaInvocationConfigPanel;
import com.install4j.gui.launcher.SplashTextLinesPage;
import com.install4j.splash.position.TextPositionDialog;
import com.install4j.ide.gui.components.UnixModeField;
import com.install4j.launchd.LaunchdEntriesPanel;
import com.install4j.launchd.LaunchdListPanel;
import com.install4j.steps.CodeSigningStep;
import com.install4j.steps.LaunchersStep;
import com.install4j.steps.MainWindow;
import com.welneria.internal.gui.GuiTestSupport;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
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
    @TempDir Path dir;
    private MainWindow window;
    private ProjectConfig project;

    @BeforeEach
    void open() throws Exception {
        window = openProject(dir);
        project = window.getContext().getProject();
    }

    @AfterEach
    void close() throws Exception {
        closeWindows();
    }

    @Test
    void mainClassIsChosenFromTheClassesOnTheClassPath() throws Exception {
        Path source = Files.createDirectories(dir.resolve("src/hello")).resolve("Main.java");
        Files.writeString(source, "package hello; public class Main { public static void main(String[] a) {} }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.resolve("dist").toString(), source.toString()));
        DirectoryEntry2 files = new DirectoryEntry2(project);
        files.setFile(dir.resolve("dist").toString());
        project.getVariableSettings().addEntry(files);
        addLauncher(window, new ArrayList<>(), Map.of());
        JDialog wizard = editLastLauncher(window, "Java invocation");
        ClassPathEditor classPath = all(wizard, ClassPathEditor.class).get(0);
        SwingUtilities.invokeLater(classPath::doAdd);
        ClassPathEntryDialog entryDialog = GuiTestSupport.waitForDialog(ClassPathEntryDialog.class);
        GuiTestSupport.onEdt(() -> {
            button(entryDialog, JRadioButton.class, "Directory").doClick();
            all(entryDialog, JTextField.class).get(0).setText(".");
            entryDialog.getRootPane().getDefaultButton().doClick();
        });
        waitFor(() -> !classPath.getElements().isEmpty());
        SwingUtilities.invokeLater(() -> GuiTestSupport.find(wizard, JButton.class, JavaInvocationConfigPanel.chooseMainClassButtonName).doClick());
        MainClassDialog chooser = GuiTestSupport.waitForDialog(MainClassDialog.class);
        waitFor(() -> !chooser.getListModel().isEmpty());
        GuiTestSupport.onEdt(() -> {
            chooser.getList().setSelectedIndex(0);
            chooser.getRootPane().getDefaultButton().doClick();
        });
        finish(wizard, new ArrayList<>(), Map.of());
        JavaLauncherConfig java = last(project.getLaunchers().getItems()).getExecutableSettings().getJavaLauncherConfig();
        assertEquals("hello.Main", java.getMainClass(false));
        assertEquals(".", ((ClassPathList.Directory)java.getClassPath().getExpandedEntries(false).get(0)).resolveLocation(false));
    }

    @Test
    void versionInfoIconAndSplashScreenAreSaved() throws Exception {
        File image = dir.resolve("splash.png").toFile();
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", image);
        addLauncher(window, new ArrayList<>(), Map.of(
                "Windows version info", page -> {
                    button(page, JCheckBox.class, "Generate version info resource").setSelected(true);
                    all(page, JTextField.class).forEach(field -> field.setText("2.1"));
                },
                "Icon", page -> {
                    GuiTestSupport.find(page, JCheckBox.class, CustomIconPanel.CUSTOMIZE_ICON_CHECKBOX).doClick();
                    GuiTestSupport.find(page, ImageFileSelector.class, null).setFiles(new File[] {new File("icon16.png")});
                },
                "Splash screen", page -> {
                    button(page, JCheckBox.class, "Show splash screen").setSelected(true);
                    GuiTestSupport.find(page, JTextField.class, null).setText(image.getPath());
                }));
        JDialog wizard = editLastLauncher(window, "Text lines");
        SwingUtilities.invokeLater(() -> {
            button(wizard, JCheckBox.class, "Show lines with text on the splash screen").doClick();
            button(wizard, JButton.class, SplashTextLinesPage.BUTTON_LABEL).doClick();
        });
        TextPositionDialog positionDialog = GuiTestSupport.waitForDialog(TextPositionDialog.class);
        GuiTestSupport.onEdt(() -> positionDialog.getRootPane().getDefaultButton().doClick());
        finish(wizard, new ArrayList<>(), Map.of());
        Launcher2 launcher = last(project.getLaunchers().getItems());
        assertTrue(launcher.getExecutableSettings().getExecutable().getVersionInfo().isIncluded());
        assertEquals("2.1", launcher.getExecutableSettings().getExecutable().getVersionInfo().getInternalName(false));
        assertEquals(List.of(new File("icon16.png")), launcher.getIconImageFiles());
        assertTrue(launcher.getExecutableSettings().getSplashScreenConfig().isShow());
        assertEquals(image.getPath(), launcher.getExecutableSettings().getSplashScreenConfig().getBitmapFile(false));
        assertEquals(120, launcher.getExecutableSettings().getSplashScreenConfig().getWidth());
    }

    @Test
    void unixModeAndUrlHandlerAreSaved() throws Exception {
        addLauncher(window, new ArrayList<>(), Map.of("Unix options",
                page -> GuiTestSupport.find(GuiTestSupport.find(page, UnixModeField.class, null), JTextField.class, null).setText("700")));
        JDialog wizard = editLastLauncher(window, "macOS options");
        SwingUtilities.invokeLater(() -> GuiTestSupport.find(wizard, AssociationListPanel.class, null).doAdd());
        CompileTimeAssociationDialog dialog = GuiTestSupport.waitForDialog(CompileTimeAssociationDialog.class);
        GuiTestSupport.onEdt(() -> {
            button(dialog, JRadioButton.class, "URL Handler").doClick();
            GuiTestSupport.find(GuiTestSupport.find(dialog, UrlHandlerPanel.class, null), JTextField.class, null).setText("hello");
            dialog.getRootPane().getDefaultButton().doClick();
        });
        finish(wizard, new ArrayList<>(), Map.of());
        Launcher2 launcher = last(project.getLaunchers().getItems());
        assertEquals("700", launcher.getUnixMode());
        assertEquals("hello", launcher.getMacAssociationsOfType(UrlHandler.class).get(0).getScheme(false));
    }

    @Test
    void launchDaemonIsAddedToTheMacosBundleArchive() throws Exception {
        SwingUtilities.invokeAndWait(() -> window.selectStep(window.getSteps().get(4)));
        SwingUtilities.invokeLater(() -> button(window.getSelectedStep(), JButton.class, "Add media file").doClick());
        JDialog wizard = GuiTestSupport.waitForDialog(JDialog.class);
        JButton next = wizard.getRootPane().getDefaultButton();
        JLabel title = (JLabel)wizard.getContentPane().getComponent(0);
        JComboBox<?> typeBox = GuiTestSupport.find(wizard, JComboBox.class, null);
        GuiTestSupport.onEdt(() -> typeBox.setSelectedIndex(IntStream.range(0, typeBox.getItemCount())
                .filter(i -> typeBox.getItemAt(i).toString().equals("macOS single bundle archive")).findFirst().orElseThrow()));
        for (int i = 0; i < 10 && !title.getText().equals("Launch agents and daemons"); i++) {
            GuiTestSupport.onEdt(next::doClick);
        }
        SwingUtilities.invokeLater(() -> all(wizard, LaunchdListPanel.class).get(0).doAdd());
        LaunchdEntriesPanel dialog = GuiTestSupport.waitForDialog(LaunchdEntriesPanel.class);
        GuiTestSupport.onEdt(() -> {
            button(dialog, JRadioButton.class, "Launch Daemon").doClick();
            all(dialog, JTextField.class).stream().filter(Component::isShowing).forEach(field -> field.setText("com.hello.daemon"));
            dialog.getRootPane().getDefaultButton().doClick();
        });
        waitFor(() -> !all(wizard, LaunchdListPanel.class).get(0).getElements().isEmpty());
        for (int i = 0; i < 20 && wizard.isShowing(); i++) {
            GuiTestSupport.onEdt(next::doClick);
        }
        waitFor(() -> !project.getInstallers().getItems().isEmpty());
        InstallerConfigBase media = last(project.getInstallers().getItems());
        LaunchdService service = ((MacosArchiveMedia)media).getServiceManagementEntries().get(0);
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
        assertSame(launcher, last(launchers));

        CodeSigningStep signing = (CodeSigningStep)window.getSteps().get(5);
        MacCodeSigningStep mac = (MacCodeSigningStep)signing.getChildren().get(1);
        SwingUtilities.invokeAndWait(() -> {
            window.selectStep(signing);
            signing.selectSubStep(mac);
            button(mac, JCheckBox.class, "Sign macOS media files").doClick();
        });
        SwingUtilities.invokeLater(() -> GuiTestSupport.find(mac, JButton.class, MacCodeSigningStep.EXCLUDED_DIRS_FIELD + "ChooserButton").doClick());
        FileListDialog dialog = GuiTestSupport.waitForDialog(FileListDialog.class);
        GuiTestSupport.onEdt(() -> {
            GuiTestSupport.find(dialog, FileSelector.class, null).setFiles(new File[] {new File("Ext.app")});
            dialog.getRootPane().getDefaultButton().doClick();
        });
        CodeSigningConfig config = project.getTemplates().getCodeSigning();
        waitFor(() -> !config.getMacExcludedDirs().isEmpty());
        assertEquals(List.of("Ext.app"), config.getMacExcludedDirs());
        SwingUtilities.invokeAndWait(() -> window.getContext().getUndoManager().undo());
        assertEquals(List.of(), config.getMacExcludedDirs());
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
