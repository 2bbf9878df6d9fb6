/*
 * Exercises license key entry in GUI mode, once against the validator directly and twice through
 * the real license dialog. The application is initialized once for the whole class and cleared
 * after it, so all tests share one validator and one settings object. refusedInDialog opens the
 * dialog from its action asynchronously, lets each test fill it in, presses OK, answers the
 * invalid-key alert and reports whether the dialog survived. The evaluation path is served by a
 * local RefusingLicenseServer.
 */
package com.install4j.config.settings;

import com.install4j.Install4JApplication;
import com.install4j.actions.EnterLicenseKeyAction;
import com.install4j.config.ConfigPaths;
import com.install4j.launcher.AbstractLauncher;
import com.welneria.internal.gui.ApplicationFrame;
import com.welneria.internal.gui.BaseDialog;
import com.welneria.internal.license.LicenseErrors;
import com.welneria.licenseserver.RefusingLicenseServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.welneria.internal.gui.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class LicenseKeyValidatorTest {

    @BeforeAll
    static void startInGuiMode() throws Exception {
        AbstractLauncher.clearInstance();
        Install4JApplication.initialize(null, true);
    }

    @AfterAll
    static void clear() {
        AbstractLauncher.clearInstance();
    }

    @Test
    void aMadeUpKeyIsRefusedAndTheChosenEditionIsNotTaken() {
        LicenseKeyValidator validator = ConfigPaths.getInstance().getLicenseValidator();
        // A pending enterprise code is set before validating, so the test can show that a refused
        // key leaves the product code at the fixed value checked below.
        validator.setPendingLicenseCode(LicenseKeyValidator.ENTERPRISE_LICENSE_CODE);
        assertEquals(LicenseErrors.INVALID, validator.validate("MADE-UP-KEY"));
        assertFalse(validator.isLicensed());
        assertEquals("IW13", validator.getProductCode());
    }

    @Test
    void theDialogRefusesAMadeUpKeyAndStaysOpen() throws Exception {
        assertTrue(refusedInDialog(dialog -> find(dialog, JTextField.class, null).setText("MADE-UP-KEY")));
        // The stored key stays empty after the refusal.
        assertEquals("", ConfigPaths.getInstance().getSettings().getKey());
    }

    @Test
    void anEvaluationRequestAndAnEditionChoiceAreRefused() throws Exception {
        try (RefusingLicenseServer server = new RefusingLicenseServer(0)) {
            // Points evaluation requests at the local server's chosen port. The property is
            // cleared in finally so later tests do not see it.
            System.setProperty(com.welneria.internal.license.LicenseKeyValidator.EVALUATION_SERVER_PROPERTY, "127.0.0.1:" + server.getPort());
            assertTrue(refusedInDialog(dialog -> {
                click(dialog, "Request an evaluation key");
                click(dialog, "Windows Edition");
            }));
        } finally {
            System.clearProperty(com.welneria.internal.license.LicenseKeyValidator.EVALUATION_SERVER_PROPERTY);
        }
        assertTrue(ConfigPaths.getInstance().isMultiPlatform());
        assertFalse(ConfigPaths.getInstance().getLicenseValidator().isLicensed());
    }

    /**
     * Opens the license dialog from the Help menu's action, fills it in, presses OK and answers the
     * invalid key alert; returns whether the dialog was then still open and closed on Cancel.
     */
    private static boolean refusedInDialog(Consumer<BaseDialog> entries) throws Exception {
        // start runs the action asynchronously. shown completes only when actionPerformed returns,
        // and the final check depends on that.
        CompletableFuture<Boolean> shown = start(() -> {
            new EnterLicenseKeyAction(new ApplicationFrame("main")).actionPerformed(null);
            return true;
        });
        BaseDialog dialog = waitForDialog(BaseDialog.class);
        onEdt(() -> entries.accept(dialog));
        // OK is pressed asynchronously as well, because the invalid-key alert it raises is modal.
        start(() -> {
            dialog.getOkButton().doClick();
            return null;
        });
        JOptionPane alert = waitForAlert();
        assertTrue(alert.getMessage().toString().contains("The license key you have entered is invalid"), alert.getMessage().toString());
        // Picks the alert's option for entering a new key. The short sleep gives the dialog time
        // to react before its visibility is read.
        onEdt(() -> alert.setValue("Enter new key"));
        Thread.sleep(200);
        boolean open = dialog.isShowing();
        onEdt(() -> dialog.getCancelButton().doClick());
        // True only if the dialog was still showing after the alert, the action then returned
        // true, and Cancel closed the dialog.
        return open && get(shown) && !dialog.isShowing();
    }

    /**
     * Clicks every button with the text.
     */
    private static void click(Container container, String text) {
        // Does not stop at the first match, and does not search inside a button that matched.
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton button && button.getText().equals(text)) {
                button.doClick();
            } else if (c instanceof Container child) {
                click(child, text);
            }
        }
    }

    private static JOptionPane waitForAlert() throws Exception {
        // Polls every showing window up to 200 times at 50 ms intervals, about 10 seconds in all,
        // and returns the first option pane found.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                JOptionPane pane = window.isShowing() ? find(window, JOptionPane.class, null) : null;
                if (pane != null) {
                    return pane;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alert");
    }
}
