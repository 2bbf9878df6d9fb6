/*
 * Drives the real main window through the Windows and macOS code signing sub-steps as a user
 * would, then checks what the saved project file contains. Each test starts from a fresh project
 * built from the configured template and opened on the Code Signing step. subStep selects a child
 * page, and the private find methods locate Swing components by name or by predicate. Clicks that
 * open modal dialogs are posted with invokeLater, so the test thread stays free to wait for the
 * dialog. Results are read back by reloading the file, not from the window's model.
 */
package com.install4j.codesigning.ui;

import com.install4j.Install4JApplication;
import com.install4j.codesigning.SigningTestKeys;
import com.install4j.config.ProjectConfig;
import com.install4j.config.settings.CodeSigningConfig;
import com.install4j.config.settings.SelectionType;
import com.install4j.editor.binding.BoundTextField;
import com.install4j.launcher.AbstractLauncher;
import com.install4j.steps.CodeSigningStep;
import com.install4j.steps.MainWindow;
import com.install4j.steps.WizardStep;
import com.welneria.internal.gui.DialogTestBase;
import com.welneria.internal.gui.GuiTestSupport;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Windows and macOS code signing sub-steps of the main window's Code Signing step.
 */
@Timeout(60)
class CodeSigningStepTest extends DialogTestBase {
    @TempDir
    File dir;
    /**
     * The project file in the temporary directory. saveProject writes to it, and the assertions
     * reload it.
     */
    private File file;
    private MainWindow window;

    @BeforeEach
    void open() throws Exception {
        file = new File(dir, "p.install4j");
        // Builds the project from the template in the config directory, sets the name, short name
        // and version, and writes it out. It is then loaded again, so the window edits the file on
        // disk.
        ProjectConfig template = ProjectConfig.loadFromPath(new File(Install4JApplication.getInstance().getConfigDir(), "template.install4j").getPath());
        template.getTemplates().setName("Hello");
        template.getTemplates().setShortName("hello");
        template.getTemplates().setVersion("1.0");
        template.createFile(file);
        ProjectConfig project = ProjectConfig.loadFromPath(file.getPath());
        // The window must be created, given its step and shown on the event thread.
        GuiTestSupport.onEdt(() -> {
            window = new MainWindow(project);
            window.selectStep(window.getContext().getStep(CodeSigningStep.class));
            window.setVisible(true);
        });
    }

    @Test
    void windowsKeySourceAndBinaryPatternsAreSaved() throws Exception {
        WizardStep step = subStep(WindowsCodeSigningStep.class);
        GuiTestSupport.onEdt(() -> {
            this.<AbstractButton>find(step, WindowsCodeSigningStep.SIGN_WINDOWS_KEY).doClick();
            this.<AbstractButton>find(step, "windowsPKCS12").doClick();
            this.<BoundTextField>find(step, WindowsCodeSigningStep.WINDOWS_PKCS12_KEY).setTextUntracked("keys/sign.p12");
        });
        // Posted instead of run through onEdt because the pattern dialog is modal: onEdt would not
        // return until the dialog closed, while invokeLater returns at once and lets waitForDialog
        // find it.
        SwingUtilities.invokeLater(() -> this.<AbstractButton>find(step, WindowsCodeSigningStep.WINDOWS_BINARIES_KEY + AbstractCodeSigningStep.CHOOSER_BUTTON).doClick());
        PatternSelectorDialog dialog = GuiTestSupport.waitForDialog(PatternSelectorDialog.class);
        GuiTestSupport.onEdt(() -> {
            PatternSelectorPanel panel = GuiTestSupport.find(dialog, PatternSelectorPanel.class, null);
            // The whitespace-only entry shows that blank patterns are dropped: only two of the
            // three patterns are expected in the saved list.
            for (String pattern : List.of("bin/*.exe", "  ", "lib/**/*.dll")) {
                panel.addItem();
                // the new row opens in its cell editor, as for typing
                GuiTestSupport.find((Container)panel.getTable().getEditorComponent(), JTextField.class, null).setText(pattern);
            }
            dialog.getOkButton().doClick();
        });
        // Saving runs on the event thread, and the assertion fails the test if saving reports
        // false.
        GuiTestSupport.onEdt(() -> assertTrue(window.saveProject(false)));

        CodeSigningConfig saved = ProjectConfig.loadFromPath(file.getPath()).getTemplates().getCodeSigning();
        assertTrue(saved.isWindowsEnabled());
        assertEquals("keys/sign.p12", saved.getWindowsPkcs12File(false));
        assertEquals(List.of("bin/*.exe", "lib/**/*.dll"), saved.getWindowsAdditionalBinaries(false));
        // The field shows the kept patterns in entry order, joined by a semicolon and a space.
        assertEquals("bin/*.exe; lib/**/*.dll", this.<JTextField>find(step, WindowsCodeSigningStep.WINDOWS_BINARIES_KEY).getText());
    }

    @Test
    void macSlotAndCertificateAreChosenFromTheTokenOfTheLibrary() throws Exception {
        // Clears and reinitializes the application instance before the keystore is opened. The
        // instance is cleared again once the project has been saved.
        AbstractLauncher.clearInstance();
        Install4JApplication.initialize(null, true);
        // the stand-in's token: a PKCS #12 file with one key labelled "signer", PIN "secret"
        SigningTestKeys.writeKeys(dir, "CN=Mac Signer");
        // writeKeys leaves key.p12 in the directory. Its path is entered as the PKCS #11 library,
        // and the slot and certificate lists are read from it.
        File token = new File(dir, "key.p12");
        WizardStep step = subStep(MacCodeSigningStep.class);
        JSpinner slot = find(step, "mac" + AbstractCodeSigningStep.SLOT_SPINNER);
        GuiTestSupport.onEdt(() -> {
            this.<AbstractButton>find(step, MacCodeSigningStep.SIGN_MACOS_NAME).doClick();
            this.<AbstractButton>find(step, "macPKCS11").doClick();
            this.<BoundTextField>find(step, "mac" + AbstractCodeSigningStep.PKCS11_LIBRARY).setTextUntracked(token.getPath());
            // The slot is set to 5 first, so the later check that the saved slot is 0 shows the
            // value came from the slot chooser, which must list exactly one row.
            slot.setValue(5);
        });
        // The slot chooser button is named after the spinner, followed by the chooser suffix.
        SwingUtilities.invokeLater(() -> this.<AbstractButton>find(step, slot.getName() + AbstractCodeSigningStep.CHOOSER_BUTTON).doClick());
        SlotSelectorDialog slots = GuiTestSupport.waitForDialog(SlotSelectorDialog.class);
        GuiTestSupport.onEdt(() -> {
            assertEquals(1, GuiTestSupport.find(slots, JTable.class, null).getRowCount());
            GuiTestSupport.find(slots, JTable.class, null).setRowSelectionInterval(0, 0);
            slots.getOkButton().doClick();
        });
        // A one-element array lets the lambda hand the menu item back to the test thread.
        AbstractButton[] item = new AbstractButton[1];
        GuiTestSupport.onEdt(() -> {
            this.<AbstractButton>find(step, "mac" + AbstractCodeSigningStep.PKCS11_CERTIFICATE + AbstractCodeSigningStep.CHOOSER_BUTTON).doClick();
            // The certificate chooser button opens a popup menu, not a dialog. The first element
            // of the menu selection path is that popup, and it is searched for the item named
            // SELECT_FROM_KEYSTORE.
            item[0] = GuiTestSupport.find((JPopupMenu)MenuSelectionManager.defaultManager().getSelectedPath()[0], AbstractButton.class, AbstractCodeSigningStep.SELECT_FROM_KEYSTORE);
        });
        // Clicking the item opens a modal password prompt, so the click is posted here too rather
        // than run through onEdt.
        SwingUtilities.invokeLater(item[0]::doClick);
        JDialog password = GuiTestSupport.waitForDialog(JDialog.class);
        GuiTestSupport.onEdt(() -> {
            GuiTestSupport.find(password, JPasswordField.class, null).setText("secret");
            ((JOptionPane)password.getContentPane().getComponent(0)).setValue(JOptionPane.OK_OPTION);
        });
        CertificateSelectorDialog certificates = GuiTestSupport.waitForDialog(CertificateSelectorDialog.class);
        GuiTestSupport.onEdt(() -> {
            GuiTestSupport.find(certificates, JTable.class, null).setRowSelectionInterval(0, 0);
            // Takes the first certificate and identifies it by label. That is why the saved
            // identifier type is LABEL and the saved label is the key store alias signer.
            this.<AbstractButton>find(certificates, c -> c instanceof AbstractButton b && "Select by label".equals(b.getText())).doClick();
        });
        GuiTestSupport.onEdt(() -> assertTrue(window.saveProject(false)));
        AbstractLauncher.clearInstance();

        CodeSigningConfig saved = ProjectConfig.loadFromPath(file.getPath()).getTemplates().getCodeSigning();
        assertTrue(saved.isMacEnabled());
        assertEquals(token.getPath(), saved.getMacPkcs11Settings().getLibrary(false));
        assertEquals(0, saved.getMacPkcs11Settings().getSlot());
        assertEquals(SelectionType.LABEL, saved.getMacPkcs11Settings().getIdentifier().getType());
        assertEquals("signer", saved.getMacPkcs11Settings().getIdentifier().getLabel(false));
    }

    /**
     * Picks the first child of the Code Signing step that has the given type and selects it on the
     * event thread. orElseThrow fails the test if no such child exists.
     */
    private WizardStep subStep(Class<? extends WizardStep> type) throws Exception {
        CodeSigningStep codeSigning = window.getContext().getStep(CodeSigningStep.class);
        WizardStep step = codeSigning.getChildren().stream().filter(type::isInstance).findFirst().orElseThrow();
        GuiTestSupport.onEdt(() -> codeSigning.selectSubStep(step));
        return step;
    }

    /**
     * Matches the component name exactly. A component without a name never matches, because
     * name.equals(null) is false.
     */
    private <C extends Component> C find(Container container, String name) {
        return find(container, c -> name.equals(c.getName()));
    }

    @SuppressWarnings("unchecked")
    private <C extends Component> C find(Container container, Predicate<Component> test) {
        for (Component c : container.getComponents()) {
            // A matching container is returned itself, and its children are not searched.
            C found = test.test(c) ? (C)c : c instanceof Container child ? find(child, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
