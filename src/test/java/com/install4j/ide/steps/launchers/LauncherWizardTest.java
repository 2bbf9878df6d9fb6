/*
 * Drives the Launchers step of a real Swing main window through its launcher wizard, then saves
 * the project and reads the file back to check what was stored. openProject writes a project from
 * the template into the temp directory and shows the Launchers step. addLauncher and
 * editLastLauncher press buttons that open the wizard, and then hand it to finish, which clicks
 * Next or OK page by page and runs a filler keyed by step title. Clicks that open modal dialogs
 * are queued with invokeLater so the test thread keeps running, and waitForDialog picks the dialog
 * up. closeWindows runs after each test and disposes every window and clears the launcher
 * instance, so no state carries into the next test.
 */
package com.install4j.ide.steps.launchers;

import com.install4j.Install4JApplication;
import com.install4j.config.ProjectConfig;
import com.install4j.b.b.classpath.ClassPathList;
import com.install4j.config.distribution.OverwriteMode;
import com.install4j.config.launcher.Launcher2;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.editor.entries.ClassPathEditor;
import com.install4j.editor.entries.ClassPathEntryDialog;
import com.install4j.gui.steps.files.distribution.OverwriteModeDropDown;
import com.install4j.gui.launcher.JavaInvocationConfigPanel;
import com.install4j.launcher.AbstractLauncher;
import com.install4j.steps.LaunchersStep;
import com.install4j.steps.MainWindow;
import com.welneria.internal.dialog.DialogPage;
import com.welneria.internal.gui.GuiTestSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.swing.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Creates and edits a launcher with the wizard of the Launchers step in the IDE's main window.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class LauncherWizardTest {
    /**
     * A fresh directory per test; p.install4j is created here and read back from here.
     */
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception {
        // Also disposes a wizard or message left open when an assertion failed partway.
        closeWindows();
    }

    @Test
    void newLauncherGoesThroughEveryPageIntoTheSavedProject() throws Exception {
        MainWindow window = openProject(dir);
        // Launchers already in the template, so the new launcher sits at index count in the saved
        // list.
        int count = window.getContext().getProject().getLaunchers().getItems().size();
        List<String> steps = new ArrayList<>();
        addLauncher(window, steps, Map.of());
        // finish records the step selected before each click, so this pins the exact page order;
        // an added, removed or skipped page changes the list.
        assertEquals(List.of("Select type", "Executable info", "Redirection", "Single instance mode", "Windows version info",
                "Windows manifest options", "Unix options", "macOS options", "Menu integration", "Auto-update integration", "Icon",
                "Java invocation", "VM options file", "Native libraries", "Preferred VM", "Override Java version", "Splash screen",
                "Text lines", "Finished"), steps);
        Launcher2 launcher = saveAndReload(window, dir).get(count);
        assertEquals("app", launcher.getName(false));
        assertEquals("app.Main", launcher.getExecutableSettings().getJavaLauncherConfig().getMainClass(false));

        // Starting from Select type walks every page again, and the Java invocation page must show
        // the saved main class before it is changed.
        finish(editLastLauncher(window, "Select type"), new ArrayList<>(), Map.of("Java invocation", page -> {
            JTextField mainClassField = GuiTestSupport.find(page, JTextField.class, JavaInvocationConfigPanel.mainClassFieldName);
            assertEquals("app.Main", mainClassField.getText());
            mainClassField.setText("app.Edited");
        }));
        List<Launcher2> saved = saveAndReload(window, dir);
        // One more than before shows that editing replaced the launcher instead of adding a second
        // one.
        assertEquals(count + 1, saved.size());
        assertEquals("app.Edited", saved.get(count).getExecutableSettings().getJavaLauncherConfig().getMainClass(false));
    }

    @Test
    void aClassPathEntryAloneIsAnEditThatIsKept() throws Exception {
        MainWindow window = openProject(dir);
        addLauncher(window, new ArrayList<>(), Map.of());
        JDialog wizard = editLastLauncher(window, "Java invocation");
        // doAdd opens a modal dialog, so it is queued rather than run with invokeAndWait, which
        // would block until the dialog closed.
        SwingUtilities.invokeLater(all(wizard, ClassPathEditor.class).get(0)::doAdd);
        ClassPathEntryDialog dialog = GuiTestSupport.waitForDialog(ClassPathEntryDialog.class);
        GuiTestSupport.onEdt(() -> {
            button(dialog, JRadioButton.class, "Archive").doClick();
            // The first text field found is a showing one, because all sorts showing components
            // first.
            all(dialog, JTextField.class).get(0).setText("lib/extra.jar");
            dialog.getRootPane().getDefaultButton().doClick();
        });
        // No other page is touched, so the class path entry is the only change the wizard has to
        // keep.
        finish(wizard, new ArrayList<>(), Map.of());
        List<ConfigSection> entries = last(saveAndReload(window, dir)).getExecutableSettings().getJavaLauncherConfig().getClassPath().getExpandedEntries(false);
        assertEquals("lib/extra.jar", ((ClassPathList.Archive) entries.get(0)).resolveLocation(false));
    }

    @Test
    void aServiceLaunchersUnixOptionsAreEnabledAndTheVmOptionsOverwriteModeIsSaved() throws Exception {
        MainWindow window = openProject(dir);
        List<Boolean> enabled = new ArrayList<>();
        // A caller's Executable info filler replaces the default one in addLauncher, so it has to
        // set the name "app" itself.
        addLauncher(window, new ArrayList<>(), Map.of(
                "Executable info", page -> {
                    GuiTestSupport.find(page, JTextField.class, null).setText("app");
                    button(page, JRadioButton.class, ExecutableMode.SERVICE.toString()).doClick();
                },
                "Unix options", page -> enabled.add(button(page, JCheckBox.class, "Auto-start service for Linux packages").isEnabled()),
                "VM options file", page -> GuiTestSupport.find(page, OverwriteModeDropDown.class, null).setSelectedItem(OverwriteMode.ALWAYS_ASK)));
        // A single true also shows that the Unix options page was reached exactly once.
        assertEquals(List.of(true), enabled);
        assertEquals(OverwriteMode.ALWAYS_ASK, last(saveAndReload(window, dir)).getVmOptionsFile().getOverwriteMode());
    }

    // Opens a new project in the main window and shows its Launchers step.
    static MainWindow openProject(Path dir) throws Exception {
        // Clears any launcher instance left over from an earlier test before the application is
        // initialized, because the template path below comes from
        // Install4JApplication.getInstance().
        AbstractLauncher.clearInstance();
        Install4JApplication.initialize(null, true);
        GuiTestSupport.installServices();
        ProjectConfig template = ProjectConfig.loadFromPath(Install4JApplication.getInstance().getConfigDir().toPath().resolve("template.install4j").toString());
        template.getTemplates().setName("Hello");
        template.getTemplates().setShortName("hello");
        template.getTemplates().setVersion("1.0");
        template.createFile(dir.resolve("p.install4j").toFile());
        // The window works on the copy in dir, so saveProject writes the file that saveAndReload
        // reads.
        ProjectConfig project = ProjectConfig.loadFromPath(dir.resolve("p.install4j").toString());
        // One-element array to carry the window out of the lambda run on the event thread.
        MainWindow[] window = new MainWindow[1];
        SwingUtilities.invokeAndWait(() -> {
            window[0] = new MainWindow(project);
            window[0].setVisible(true);
            // Index 2 must stay the Launchers step, because editLastLauncher casts getSelectedStep
            // to LaunchersStep.
            window[0].selectStep(window[0].getSteps().get(2));
        });
        return window[0];
    }

    // Adds a launcher through the wizard, with an executable name and a main class; the last one.
    static Launcher2 addLauncher(MainWindow window, List<String> steps, Map<String, Consumer<DialogPage>> fill) throws Exception {
        // Copied because Map.of is immutable; putIfAbsent then adds the defaults only for pages
        // the caller did not fill.
        Map<String, Consumer<DialogPage>> all = new HashMap<>(fill);
        all.putIfAbsent("Executable info", page -> GuiTestSupport.find(page, JTextField.class, null).setText("app"));
        all.putIfAbsent("Java invocation", page -> GuiTestSupport.find(page, JTextField.class, JavaInvocationConfigPanel.mainClassFieldName).setText("app.Main"));
        // The click opens a modal wizard that blocks until it closes, so it is queued and the
        // wizard is found through waitForDialog.
        SwingUtilities.invokeLater(() -> button(window.getSelectedStep(), JButton.class, "Add launcher").doClick());
        finish(GuiTestSupport.waitForDialog(JDialog.class), steps, all);
        List<Launcher2> launchers = window.getContext().getProject().getLaunchers().getItems();
        // Taken from the in-memory project; nothing has been saved at this point.
        return launchers.get(launchers.size() - 1);
    }

    // Opens the wizard on the last launcher and shows the step.
    static JDialog editLastLauncher(MainWindow window, String stepTitle) throws Exception {
        LaunchersStep step = (LaunchersStep)window.getSelectedStep();
        // invokeAndWait makes sure the last row is selected before Edit is clicked.
        SwingUtilities.invokeAndWait(() -> step.getList().setSelectedIndex(step.getListModel().getSize() - 1));
        SwingUtilities.invokeLater(() -> button(step, JButton.class, "Edit").doClick());
        JDialog wizard = GuiTestSupport.waitForDialog(JDialog.class);
        // Moves to the step before returning, so finish starts recording from that page.
        selectStep(wizard, stepTitle);
        return wizard;
    }

    // Selects a step in the wizard's step list; sub-steps are indented there.
    static void selectStep(JDialog wizard, String stepTitle) throws Exception {
        // The first JList in the wizard is taken to be the step list.
        JList<?> list = GuiTestSupport.find(wizard, JList.class, null);
        // Titles are trimmed because sub-steps are indented, so "  Text lines" matches "Text
        // lines"; orElseThrow fails if no title matches.
        GuiTestSupport.onEdt(() -> list.setSelectedIndex(IntStream.range(0, list.getModel().getSize())
                .filter(i -> list.getModel().getElementAt(i).toString().trim().equals(stepTitle)).findFirst().orElseThrow()));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 polls 50 ms apart, about five seconds; it returns silently if the condition
        // never holds, so the caller has to check it afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    static void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> List.of(Window.getWindows()).forEach(Window::dispose));
        // Cleared again so the next openProject starts from a clean instance.
        AbstractLauncher.clearInstance();
    }

    static List<Launcher2> saveAndReload(MainWindow window, Path dir) throws Exception {
        boolean[] saved = new boolean[1];
        // The boolean returned by saveProject is carried out of the event thread through the array
        // and must be true.
        SwingUtilities.invokeAndWait(() -> saved[0] = window.saveProject(false));
        assertTrue(saved[0]);
        // A fresh load from disk, so the assertions see only what was written.
        return ProjectConfig.loadFromPath(dir.resolve("p.install4j").toString()).getLaunchers().getItems();
    }

    /**
     * Presses Next (OK on the last page) until the wizard closes, filling pages on the way and
     * noting the steps shown. A message shown on the way fails.
     */
    static void finish(JDialog dialog, List<String> steps, Map<String, Consumer<DialogPage>> fill) throws Exception {
        // The step list is looked up once and read on every round to learn the current page.
        JList<?> stepList = GuiTestSupport.find(dialog, JList.class, null);
        // At most 40 rounds; a full walk of a new launcher takes 19, one per page including
        // Finished.
        for (int i = 0; i < 40 && dialog.isShowing(); i++) {
            GuiTestSupport.onEdt(() -> {
                String step = String.valueOf(stepList.getSelectedValue()).trim();
                steps.add(step);
                // The filler gets the first DialogPage, which is a showing one because all sorts
                // showing components first; pages without a filler get a no-op.
                fill.getOrDefault(step, page -> {}).accept(all(dialog, DialogPage.class).get(0));
            });
            // Queued rather than waited on, because the click can open a modal message that would
            // block the test thread.
            SwingUtilities.invokeLater(() -> {
                JButton next = button(dialog, JButton.class, "Next >");
                (next.isShowing() ? next : button(dialog, JButton.class, "OK")).doClick();
            });
            // Gives the queued click time to run before other dialogs are checked.
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                // Any other showing dialog at this point is a message raised by the click, so the
                // test fails with the steps so far and the message text or title.
                if (window.isShowing() && window instanceof JDialog other && other != dialog) {
                    JOptionPane pane = GuiTestSupport.find(other, JOptionPane.class, null);
                    fail(steps + ": " + (pane != null ? pane.getMessage() : other.getTitle()));
                }
            }
        }
        // Fails with the steps seen if 40 rounds pass and the wizard is still open.
        assertFalse(dialog.isShowing(), steps.toString());
        // the code that opened the wizard goes on after it
        GuiTestSupport.onEdt(() -> {});
    }

    // The components of a type below the container, the showing ones first.
    static <C extends Component> List<C> all(Container container, Class<C> type) {
        // Depth first: a container that is itself of the type comes before its descendants.
        List<C> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container childContainer) {
                found.addAll(all(childContainer, type));
            }
        }
        // The key is false for showing components, and false sorts before true; List.sort is
        // stable, so tree order is kept within each group.
        found.sort(Comparator.comparing(component -> !component.isShowing()));
        return found;
    }

    static <T> T last(List<T> list) {
        // Throws on an empty list.
        return list.get(list.size() - 1);
    }

    static <B extends AbstractButton> B button(Container container, Class<B> type, String text) {
        // The text must match exactly; returns null if no button matches, so a following doClick
        // throws a NullPointerException.
        return all(container, type).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
    }
}
