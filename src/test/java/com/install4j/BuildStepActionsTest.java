/*
 * Drives the main window's build step through its actions and checks the log, the media files and
 * the dialogs that result. Each test adds media to the project held by the window's context and
 * fires an action on the event thread. It then polls from the test thread, because the build runs
 * in the background and the event thread must stay free to show its dialogs. startSignedBuild sets
 * up Windows signing with a PKCS12 key store, so the build asks for a password; passwordField
 * finds that question. The inherited answer method takes a button text and returns the dialog it
 * handled.
 */
package com.install4j;

import com.install4j.actions.BuildAction;
import com.install4j.actions.StopBuildAction;
import com.install4j.actions.TestInstallerAction;
import com.install4j.codesigning.SigningTestKeys;
import com.install4j.config.ProjectConfig;
import com.install4j.config.jre.JreBundleSource;
import com.install4j.config.media.UnixArchiveMedia;
import com.install4j.config.media.UnixInstallerMedia;
import com.install4j.config.media.WindowsArchiveMedia;
import com.install4j.config.settings.CodeSigningConfig;
import com.install4j.config.settings.KeySourceType;
import com.install4j.steps.BuildStep;
import com.welneria.internal.gui.text.OutputTextPane;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BuildStepActionsTest extends MainWindowTestBase {

    @Test
    void theTestInstallerNeedsTheMediaFileOfThisPlatformBuiltFirst() throws Exception {
        ProjectConfig project = window.getContext().getProject();
        UnixInstallerMedia media = new UnixInstallerMedia(project);
        media.setName("Unix installer");
        // With no JRE source, the build does not depend on a bundled runtime.
        media.getCachedDescriptor().setSource(JreBundleSource.NONE);
        project.getInstallers().addItem(media);
        SwingUtilities.invokeAndWait(() -> {
            // Both calls share one event-thread task, so the step at index 6 is selected before
            // the action reads it.
            window.selectStep(window.getSteps().get(6));
            window.getContext().getAction(TestInstallerAction.class).actionPerformed(null);
        });
        // Waits up to 200 × 50 ms = 10 s for the trimmed log to end with the message asking for
        // the media file to be built first.
        String log = waitForLog("first.");
        // The log names the real path, which can differ from dir when the temporary directory sits
        // behind a symbolic link.
        assertTrue(log.contains("The file " + dir.toRealPath().resolve("hello_unix_1_0") + " could not be found."), log);
        // Waits up to 100 × 50 ms = 5 s for the verbose checkbox to be enabled again, which these
        // tests take as the end of the run.
        for (int i = 0; i < 100 && !find(window, BuildStep.VERBOSE_CHECKBOX_NAME).isEnabled(); i++) {
            Thread.sleep(50);
        }
        assertTrue(find(window, BuildStep.VERBOSE_CHECKBOX_NAME).isEnabled());
    }

    @Test
    void theTestInstallerWithNoInstallerOfThisPlatformSaysSoAndBuildsNothing() throws Exception {
        window.getContext().getProject().getInstallers().addItem(new WindowsArchiveMedia(window.getContext().getProject()));
        // invokeLater rather than invokeAndWait, because the action opens a modal dialog that
        // would block this thread until answer closes it.
        SwingUtilities.invokeLater(() -> window.getContext().getAction(TestInstallerAction.class).actionPerformed(null));
        assertEquals("Nothing to test", answer("OK").getTitle());
        // No build tab means nothing was built.
        assertNull(window.getContext().getBuildTab());
    }

    @Test
    void aBuildFromTheMenuBeforeTheBuildStepWasShownWritesTheMediaFileAndLinksItsFolder() throws Exception {
        ProjectConfig project = window.getContext().getProject();
        UnixArchiveMedia media = new UnixArchiveMedia(project);
        media.getCachedDescriptor().setSource(JreBundleSource.NONE);
        project.getInstallers().addItem(media);
        // Clicks the first item of the third menu without selecting any step first.
        SwingUtilities.invokeAndWait(() -> window.getJMenuBar().getMenu(2).getItem(0).doClick());
        OutputTextPane output = (OutputTextPane) find(window, OutputTextPane.class);
        // Up to 400 × 50 ms = 20 s, longer than the other waits, because this run writes a real
        // media file.
        for (int i = 0; i < 400 && !output.getText().contains("Build completed"); i++) {
            Thread.sleep(50);
        }
        String log = output.getText();
        assertTrue(Files.isRegularFile(dir.resolve("hello_unix_1_0")), log);
        // Starting the build switched the window to the build step.
        assertInstanceOf(BuildStep.class, window.getSelectedStep());

        String folder = dir.toRealPath().toString();
        List<String> commands = new ArrayList<>();
        // Records the action command of every link clicked in the output.
        output.addLinkListener(e -> commands.add(e.getActionCommand()));
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Takes the folder's first occurrence after the line about moving media files, one
                // character in, so the click lands inside the link text and not on its edge.
                Rectangle2D link = output.modelToView2D(log.indexOf(folder, log.indexOf("Moving media files to media directory")) + 1);
                output.dispatchEvent(new MouseEvent(output, MouseEvent.MOUSE_CLICKED, 0, 0, (int) link.getCenterX(), (int) link.getCenterY(), 1, false));
            } catch (BadLocationException e) {
                throw new AssertionError(e);
            }
        });
        // Exactly one click reached the listener, with the command "#" followed by the folder.
        assertEquals(List.of("#" + folder), commands);
    }

    @Test
    void aWrongKeyStorePasswordIsShownAsAMessageAndTheFieldStaysEmpty() throws Exception {
        startSignedBuild();
        JPasswordField first = passwordField();
        // The text is set on the event thread before OK submits it from the test thread.
        SwingUtilities.invokeAndWait(() -> first.setText("wrong"));
        answer("OK");
        JPasswordField again = passwordField();
        // A second question appears with its field cleared. The component at index 2 of the
        // field's parent is the label that carries the error.
        assertEquals(0, again.getPassword().length);
        assertEquals("Wrong password for " + dir.resolve("key.p12"), ((JLabel) again.getParent().getComponent(2)).getText());
        // Cancelling ends the question so the background build does not keep waiting for it.
        answer("Cancel");
    }

    @Test
    void aBuildStoppedWhileItAsksForTheKeyStorePasswordCreatesNoMediaFile() throws Exception {
        startSignedBuild();
        JPasswordField passwordField = passwordField();
        // The password is entered and the build stopped in one event-thread task, so the stop
        // arrives while the question is still open.
        SwingUtilities.invokeAndWait(() -> {
            passwordField.setText("secret");
            window.getContext().getAction(StopBuildAction.class).actionPerformed(null);
        });
        // Submitting the question after the stop must not let the build go on to create a media
        // file.
        answer("OK");
        for (int i = 0; i < 200 && !find(window, BuildStep.VERBOSE_CHECKBOX_NAME).isEnabled(); i++) {
            Thread.sleep(50);
        }
        String log = ((OutputTextPane) find(window, OutputTextPane.class)).getText();
        // The key store was read, since its certificate's expiry was logged, yet no media file was
        // started.
        assertTrue(log.contains("The code signing certificate of " + dir.resolve("key.p12") + " expires"), log);
        assertFalse(log.contains("Creating media file"), log);
    }

    /**
     * Writes the test keys into dir and enables Windows signing from key.p12, so any build of the
     * added Windows archive asks for the key store password.
     */
    private void startSignedBuild() throws Exception {
        SigningTestKeys.writeKeys(dir.toFile(), "CN=Test");
        ProjectConfig project = window.getContext().getProject();
        CodeSigningConfig signing = project.getTemplates().getCodeSigning();
        signing.setWindowsEnabled(true);
        signing.setWindowsKeySource(KeySourceType.PKCS12);
        signing.setWindowsPkcs12File(dir.resolve("key.p12").toString());
        project.getInstallers().addItem(new WindowsArchiveMedia(project));
        project.getRuntimes().setBuildAll(true);
        SwingUtilities.invokeAndWait(() -> {
            window.selectStep(window.getSteps().get(6));
            window.getContext().getAction(BuildAction.class).actionPerformed(null);
        });
    }

    /**
     * The password field of the key store question that shows.
     */
    private static JPasswordField passwordField() throws Exception {
        // Sleeps before each scan, for up to 200 × 50 ms = 10 s, because the question opens
        // asynchronously.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            for (Window dialog : Window.getWindows()) {
                // Only showing JDialogs count. The first password field found in one of them is
                // returned.
                if (dialog instanceof JDialog && dialog.isShowing() && find(dialog, JPasswordField.class) instanceof JPasswordField field) {
                    return field;
                }
            }
        }
        throw new AssertionError("no password question");
    }

    private String waitForLog(String end) throws Exception {
        OutputTextPane output = (OutputTextPane) find(window, OutputTextPane.class);
        // Trimming lets a trailing newline still match. On timeout the text is returned anyway, so
        // the caller's assertion shows the log.
        for (int i = 0; i < 200 && !output.getText().trim().endsWith(end); i++) {
            Thread.sleep(50);
        }
        return output.getText();
    }
}
