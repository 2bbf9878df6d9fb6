/*
 * Drives the tools menu's AI-skill installer and JRE-bundle creator through their Swing dialogs
 * and checks the files they write. Each test gets a ProjectContext with a new JFrame. AppServices
 * is installed only when none is present and is never reset here. Actions start on the event
 * thread through invokeLater, and the test thread then polls Window.getWindows() for the dialog it
 * expects. It fills and approves that dialog on the event thread with invokeAndWait. find()
 * locates components by name or by class, and text() collects a dialog's visible text before
 * disposing it.
 */
package com.install4j.actions;

import com.install4j.Install4JApplication;
import com.install4j.Install4JSettings;
import com.install4j.config.ProjectConfig;
import com.install4j.gui.ProjectContext;
import com.welneria.internal.AppServices;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.zip.GZIPInputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(60)
class ToolsMenuActionsTest {
    @TempDir
    Path dir;
    private ProjectContext context;

    @BeforeEach
    void createContext() {
        // Keeps whatever services an earlier test installed, and installs Install4JSettings only
        // when none are present.
        if (!AppServices.isInstalled()) {
            AppServices.install(new Install4JSettings());
        }
        // The new JFrame gives the actions' dialogs a parent without needing the full application
        // window.
        context = new ProjectContext(new ProjectConfig(), new JFrame());
    }

    @Test
    void theSkillFolderIsCopiedWithItsPlaceholdersFilled() throws Exception {
        SwingUtilities.invokeLater(() -> new InstallAiSkillAction(context).actionPerformed(null));
        // Waits for the dialog that holds a text field, which is the skill-folder dialog and not
        // some other window.
        JDialog dialog = waitForDialog(JTextField.class);
        // The field and button are found by component name. Setting the text, clicking and
        // disposing all run in one event-thread task.
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) find(dialog, "skillsDirectoryField")).setText(dir.toString());
            ((AbstractButton) find(dialog, "installButton")).doClick();
            dialog.dispose();
        });

        // The skill folder lands in an install4j-projects subfolder of the chosen directory.
        String skill = Files.readString(dir.resolve("install4j-projects/SKILL.md"));
        File home = Install4JApplication.getInstance().getHomeDirectory();
        // The placeholders must be filled with absolute paths under the application's home
        // directory: one for bin/install4jc and one for the home directory itself. No "@INSTALL4J"
        // marker may be left.
        assertTrue(skill.contains(new File(home, "bin/install4jc").getAbsolutePath() + " path/to/project.install4j"), skill);
        assertTrue(skill.contains("installed in " + home.getAbsolutePath()), skill);
        assertFalse(skill.contains("@INSTALL4J"), skill);
    }

    @Test
    void aJreBundleIsPackedFromTheChosenJdk() throws Exception {
        // The fake JDK is dir/jdk with a bin/java file. The release file sits next to bin, at
        // dir/jdk/release.
        Path jdk = Files.createDirectories(dir.resolve("jdk/bin"));
        Files.setPosixFilePermissions(Files.writeString(jdk.resolve("java"), "launcher"), PosixFilePermissions.fromString("rwxr-xr-x"));
        // OS_NAME "Linux", OS_ARCH "x86_64" and JAVA_VERSION "21.0.5" are expected to produce the
        // bundle name linux-x86_64-21.0.5.tar.gz.
        Files.writeString(jdk.resolveSibling("release"), "JAVA_VERSION=\"21.0.5\"\nOS_NAME=\"Linux\"\nOS_ARCH=\"x86_64\"\n");
        Path output = Files.createDirectories(dir.resolve("out"));
        SwingUtilities.invokeLater(() -> new CreateJreBundleAction(context).actionPerformed(null));
        // The first file chooser picks the JDK directory and the second picks the output
        // directory, in that order.
        choose(jdk.getParent());
        choose(output);
        // With null, waitForDialog takes any showing dialog, here the result message that must
        // name the bundle's full path.
        assertTrue(text(waitForDialog(null)).contains(output.resolve("linux-x86_64-21.0.5.tar.gz").toString()));
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(Files.newInputStream(output.resolve("linux-x86_64-21.0.5.tar.gz"))))) {
            // Slashes are removed, so the check passes whether or not the directory entry ends
            // with one.
            assertEquals("bin", tar.getNextEntry().getName().replace("/", ""));
            TarArchiveEntry java = tar.getNextEntry();
            assertEquals("bin/java", java.getName());
            assertEquals("launcher", new String(tar.readAllBytes()));
            // Masking with 0777 keeps only the permission bits, which must equal the rwxr-xr-x set
            // on the fake java file.
            assertEquals(0755, java.getMode() & 0777);
        }
    }

    /**
     * Selects and approves on the event thread. The 200 ms sleep gives the chooser dialog time to
     * close, so the next waitForDialog call does not find it again.
     */
    private static void choose(Path directory) throws Exception {
        JFileChooser chooser = (JFileChooser) find(waitForDialog(JFileChooser.class), JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(directory.toFile());
            chooser.approveSelection();
        });
        Thread.sleep(200);
    }

    /**
     * The showing dialog that holds a component of the type, or any showing dialog for null.
     */
    private static JDialog waitForDialog(Class<?> content) throws InterruptedException {
        // Polls up to 200 × 50 ms, about 10 seconds, and returns the first showing dialog that
        // matches.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing() && (content == null || find(dialog, content) != null)) {
                    return dialog;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    /**
     * Gathers the text and disposes the dialog in one event-thread task, so the whole text is read
     * before the dialog goes away.
     */
    private static String text(JDialog dialog) throws Exception {
        StringBuilder text = new StringBuilder();
        SwingUtilities.invokeAndWait(() -> {
            collect(dialog, text);
            dialog.dispose();
        });
        return text.toString();
    }

    /**
     * Depth-first: labels and text components each add one line, and other containers are searched
     * recursively.
     */
    private static void collect(Container container, StringBuilder text) {
        for (Component component : container.getComponents()) {
            if (component instanceof JLabel label) {
                text.append(label.getText()).append('\n');
            } else if (component instanceof JTextComponent textComponent) {
                text.append(textComponent.getText()).append('\n');
            } else if (component instanceof Container child) {
                collect(child, text);
            }
        }
    }

    /**
     * Depth-first search in component order that returns the first match, or null when none is
     * found. A Class matches by isInstance. Any other value matches by equals against the
     * component's name, and a component without a name is skipped because equals(null) is false.
     */
    private static Component find(Container container, Object nameOrClass) {
        for (Component component : container.getComponents()) {
            Component found = (nameOrClass instanceof Class<?> type ? type.isInstance(component) : nameOrClass.equals(component.getName())) ? component
                    : component instanceof Container child ? find(child, nameOrClass) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
