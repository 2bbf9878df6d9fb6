package com.install4j;

import com.install4j.actions.BuildAction;
import com.install4j.actions.StopBuildAction;
import com.install4j.actions.TestInstallerAction;
import com.install4j.codesigning.SigningTestKeys;
import com.install4j.config.ProjectConfig;
import com.install4j.config.jre.JreBundleSource;
import com.install4j.config.media.UnixInstallerMedia;
import com.install4j.config.media.WindowsArchiveMedia;
import com.install4j.config.settings.CodeSigningConfig;
import com.install4j.config.settings.KeySourceType;
import com.install4j.steps.BuildStep;
import com.welneria.internal.gui.text.OutputTextPane;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BuildStepActionsTest extends MainWindowTestBase {

    @Test
    void theTestInstallerNeedsTheMediaFileOfThisPlatformBuiltFirst() throws Exception {
        ProjectConfig project = window.getContext().getProject();
        UnixInstallerMedia media = new UnixInstallerMedia(project);
        media.setName("Unix installer");
        media.getCachedDescriptor().setSource(JreBundleSource.NONE);
        project.getInstallers().addItem(media);
        SwingUtilities.invokeAndWait(() -> {
            window.selectStep(window.getSteps().get(6));
            window.getContext().getAction(TestInstallerAction.class).actionPerformed(null);
        });
        String log = waitForLog("first.");
        assertTrue(log.contains("The file " + dir.toRealPath().resolve("hello_unix_1_0") + " could not be found."), log);
        for (int i = 0; i < 100 && !find(window, BuildStep.VERBOSE_CHECKBOX_NAME).isEnabled(); i++) {
            Thread.sleep(50);
        }
        assertTrue(find(window, BuildStep.VERBOSE_CHECKBOX_NAME).isEnabled());
    }

    @Test
    void aBuildStoppedWhileItAsksForTheKeyStorePasswordCreatesNoMediaFile() throws Exception {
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
        JPasswordField password = null;
        for (int i = 0; i < 200 && password == null; i++) {
            Thread.sleep(50);
            for (Window dialog : Window.getWindows()) {
                if (dialog instanceof JDialog && dialog.isShowing() && find(dialog, JPasswordField.class) instanceof JPasswordField field) {
                    password = field;
                }
            }
        }
        JPasswordField passwordField = password;
        SwingUtilities.invokeAndWait(() -> {
            passwordField.setText("secret");
            window.getContext().getAction(StopBuildAction.class).actionPerformed(null);
        });
        answer("OK");
        for (int i = 0; i < 200 && !find(window, BuildStep.VERBOSE_CHECKBOX_NAME).isEnabled(); i++) {
            Thread.sleep(50);
        }
        String log = ((OutputTextPane) find(window, OutputTextPane.class)).getText();
        assertTrue(log.contains("The code signing certificate of " + dir.resolve("key.p12") + " expires"), log);
        assertFalse(log.contains("Creating media file"), log);
    }

    private String waitForLog(String end) throws Exception {
        OutputTextPane output = (OutputTextPane) find(window, OutputTextPane.class);
        for (int i = 0; i < 200 && !output.getText().trim().endsWith(end); i++) {
            Thread.sleep(50);
        }
        return output.getText();
    }
}
