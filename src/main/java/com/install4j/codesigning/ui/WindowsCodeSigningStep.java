/*
 * Builds the wizard step for signing Windows media. It has a master check box, a radio group
 * choosing the key source, and rows for a PKCS#12 file, the Windows keystore, an external command
 * line and a PKCS#11 token. Below those come a chained-certificate directory and patterns for
 * extra binaries to sign. createComponents builds the widgets, getLibraryExtensions lays them out,
 * and loadConfiguration then binds each editable one to a getter and setter pair on the shared
 * CodeSigningConfig. The two read-only fields stay unbound; refreshCertificateField and
 * refreshBinaries copy their text from the configuration on load, and refreshBinaries runs again
 * after the patterns are edited.
 */
package com.install4j.codesigning.ui;

import com.welneria.internal.gui.FileChooserUtil;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.LayoutGaps;
import com.welneria.internal.gui.MultilineLabel;
import com.install4j.GuiSupport;
import com.install4j.api.Util;
import com.install4j.config.HelpTexts;
import com.install4j.config.settings.CertificateSelector;
import com.install4j.config.settings.CertificateSource;
import com.install4j.config.settings.CodeSigningConfig;
import com.install4j.config.settings.KeySourceType;
import com.install4j.editor.binding.BoundTextField;
import com.install4j.editor.binding.UndoableBindings;
import com.install4j.editor.binding.UndoableCheckBox;
import com.install4j.editor.binding.UndoableEnumRadioGroup;
import com.install4j.editor.binding.ValueGetter;
import com.install4j.editor.binding.ValueProvider;
import com.install4j.editor.binding.ValueSetter;
import com.install4j.gui.ProjectContext;
import com.install4j.codesigning.windows.WindowsKeystoreSource;
import com.install4j.security.Pkcs11Exception;
import com.install4j.signing.CertificateLocator;

import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class WindowsCodeSigningStep extends AbstractCodeSigningStep {
    public static final String TITLE = "Windows Code Signing";
    public static final String SIGN_WINDOWS_KEY = "signWindows";
    public static final String WINDOWS_PKCS12_KEY = "windowsPkcs12";
    public static final String WINDOWS_EXECUTABLE_KEY = "windowsExecutable";
    public static final String WINDOWS_CERTIFICATE_KEY = "windowsCertificate";
    public static final String WINDOWS_CERT_DIR_KEY = "windowsCertDir";
    public static final String WINDOWS_KEYSTORE_CERTIFICATE_NAME_KEY = "windowsKeystoreCertificateName";
    /**
     * Serves both as the row label and as the undo subject of the directory field, so both read
     * the same.
     */
    public static final String CHAINED_CERTIFICATES_LABEL = "Chained certificates";
    public static final String WINDOWS_BINARIES_KEY = "windowsBinaries";
    private UndoableCheckBox signWindowsBox;
    private UndoableEnumRadioGroup<KeySourceType> signTypeSelector;
    private BoundTextField pkcs12Field;
    private JTextField certificateField;
    private BoundTextField commandField;
    private BoundTextField chainedCertDirField;
    private Pkcs11Section pkcs11Selector;

    private JTextField binariesField;

    public WindowsCodeSigningStep(ProjectContext context, boolean newProject) {
        super(context, newProject);
    }

    @Override
    public String getTitle() { return TITLE; }

    @Override
    public String getDescription() {
        return "In this step, you can configure code signing for Windows. These code signing options apply to all configured Windows media files.";
    }

    @Override
    protected void loadConfiguration(boolean newProject) {
        super.loadConfiguration(newProject);
        CodeSigningConfig signingConfig = getSigningConfig();
        // Binding needs the components from createComponents. Each pair lets the widget show the
        // stored value and write changes back through the setter.
        signWindowsBox.bind((ValueGetter<Boolean>)signingConfig::isWindowsEnabled, signingConfig::setWindowsEnabled);
        signTypeSelector.bind((ValueGetter<KeySourceType>)signingConfig::getWindowsKeySource, (ValueSetter<KeySourceType>)signingConfig::setWindowsKeySource);
        pkcs12Field.bind((ValueProvider<String>)signingConfig::getWindowsPkcs12File, signingConfig::setWindowsPkcs12File);
        commandField.bind((ValueProvider<String>)signingConfig::getWindowsExecutable, signingConfig::setWindowsExecutable);
        // The PKCS#11 section binds its own controls to the Windows-specific PKCS#11 settings
        // object.
        pkcs11Selector.bindConfig(signingConfig.getWindowsPkcs11Settings());

        chainedCertDirField.bind((ValueProvider<String>)signingConfig::getWindowsCertDir, signingConfig::setWindowsCertDir);
        // The certificate field is read-only and unbound, so its text is copied from the keystore
        // selection here.
        refreshCertificateField();

        refreshBinaries();
        
        // the Windows keystore option is only offered on Windows, unless it is already selected
        signTypeSelector.getButton(KeySourceType.WINDOWS).setVisible(Util.isWindows() || signTypeSelector.isSelected(KeySourceType.WINDOWS));
    }

    @Override
    public boolean validateInput() {
        CodeSigningConfig signingConfig = getSigningConfig();
        // validateSource receives the current source together with the PKCS#12 and PKCS#11 inputs.
        // It runs only when signing is enabled, and a failure returns before the source-specific
        // checks below.
        if (signingConfig.isWindowsEnabled() && !validateSource(signingConfig.getWindowsKeySource(), signingConfig.getWindowsPkcs12File(false), pkcs12Field, signingConfig.getWindowsPkcs11Settings(), pkcs11Selector)) {
            return false;
        }
        // With signing off, none of the Windows settings are checked; only the base step's rules
        // apply.
        if (!signingConfig.isWindowsEnabled()) {
            return super.validateInput();
        }
        // Sources without a case here have already been through validateSource above. Every source
        // that passes ends in the base validation.
        switch (signingConfig.getWindowsKeySource()) {
            case WINDOWS:
                if (signingConfig.getWindowsKeystore().getDescription(false).isEmpty()) {
                    lateInit();
                    // The error is anchored on the chooser button stored as a client property on
                    // the read-only certificate field.
                    showError("Please choose a certificate first.", (JComponent)certificateField.getClientProperty("chooserButton"));
                    return false;
                }
                break;
            case EXECUTABLE:
                // Only emptiness is checked; any non-empty command line passes whatever it
                // contains.
                if (signingConfig.getWindowsExecutable(false).isEmpty()) {
                    lateInit();
                    showError("Please enter the code signing command line.", commandField);
                    return false;
                }
                break;
        }
        return super.validateInput();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        signWindowsBox = new UndoableCheckBox("Sign Windows media files", this, getFrame());
        signWindowsBox.setName(SIGN_WINDOWS_KEY);
        signTypeSelector = new UndoableEnumRadioGroup<KeySourceType>(KeySourceType.values(), this, getFrame()) {
            @Override
            protected String getNamePrefix() {
                return "windows";
            }
        };
        // The key source choice is disabled while the check box is cleared.
        signTypeSelector.setEnabledBy(signWindowsBox);
        pkcs12Field = createButtonFor(WINDOWS_PKCS12_KEY);
        commandField = createBoundField(WINDOWS_EXECUTABLE_KEY, "Windows code signing command line");
        certificateField = createReadOnlyField(WINDOWS_CERTIFICATE_KEY);
        // Created under WINDOWS_CERTIFICATE_KEY, then renamed; the keystore certificate name key
        // is the name the field keeps.
        certificateField.setName(WINDOWS_KEYSTORE_CERTIFICATE_NAME_KEY);
        UndoableBindings.setSubject("Windows keystore certificate", certificateField);
        pkcs11Selector = new Pkcs11Section(true);
        // Built here, before layoutComponents adds it to the panel and loadConfiguration hands it its
        // settings.
        pkcs11Selector.initComponents();
        chainedCertDirField = createBoundField(WINDOWS_CERT_DIR_KEY, "Windows intermediate certificate directory");

        // Read-only: patterns are edited through the pattern chooser in getLibraryExtensions and
        // shown by refreshBinaries.
        binariesField = createReadOnlyField(WINDOWS_BINARIES_KEY);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // All Windows-specific rows live in one panel appended after the base layout.
        add(getLibraryExtensions());
    }

    private JPanel getLibraryExtensions() {
        // With hidemode 3, a hidden component takes no space, so hiding the Windows keystore
        // button off Windows leaves no gap.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap, hidemode 3", "[][grow]"));
        panel.add(new MultilineLabel("In order to sign Windows executables, you need a Microsoft Authenticode code signing certificate together with its private key."), "spanx, growx, wrap para");
        panel.add(signWindowsBox, "spanx, wrap unrel");


        // Rows under each source button are indented by this width, while the chained directory
        // and pattern rows use 0.
        int indent = getFieldGapWidth();
        addPkcs12Row(panel, signTypeSelector, pkcs12Field, indent);

        JRadioButton windowsButton = signTypeSelector.getButton(KeySourceType.WINDOWS);

        panel.add(windowsButton, "spanx, newline unrel, gapleft " + LayoutGaps.getIndentGap());
        // Reads the keystore selector from the configuration on each call rather than keeping a
        // reference.
        KeystoreSelection keystoreSelection = new KeystoreSelection() {
            @Override
            public CertificateSelector getKeystoreEntry() { return WindowsCodeSigningStep.this.getSigningConfig().getWindowsKeystore(); }
            @Override
            public CertificateSource getKeystoreType() { return CertificateSource.STORE; }
        };
        addKeystoreRow("Certificate", certificateField, null, keystoreSelection, windowsButton, panel, indent, "The certificate chooser shows all personal certificates in the Windows keystore. Double-click on certificate files in the Windows explorer to import them into the Windows keystore. By typing \"certmgr.msc\" in the start menu, you can open the Windows certificate manager.", event -> chooseKeystoreCertificate(), false);

        JRadioButton commandButton = signTypeSelector.getButton(KeySourceType.EXECUTABLE);
        panel.add(commandButton, "spanx, newline unrel, gapleft " + LayoutGaps.getIndentGap());
        panel.add(GuiUtil.linkEnabled(new JLabel("Command line:"), commandButton), "gapleft " + indent);
        // linkEnabled ties both the label and the command field to commandButton.
        HelpUtil.addWithHelp(GuiUtil.linkEnabled(changedText(commandField), commandButton), "growx", panel, getCommandLineHelp("signed"));

        JRadioButton pkcsButton = signTypeSelector.getButton(KeySourceType.PKCS11);
        pkcs11Selector.layoutRows(pkcsButton, panel, indent);
        
        UndoableBindings.setSubject(CHAINED_CERTIFICATES_LABEL, chainedCertDirField);
        
        // A cancelled chooser returns null and nothing changes. A chosen directory is written with
        // setTextUntracked, then fireSettingsChanged runs, and it becomes the start directory for
        // the next chooser.
        JButton chainedCertDirButton = createChooserButton(CHAINED_CERTIFICATES_LABEL, chainedCertDirField, signWindowsBox, event -> {
            ProjectContext frame = getFrame();
            File selectedCertDir = FileChooserUtil.chooseDirectory(frame.getFrame(), frame.getLastDirectory(), "Choose certificate directory", null);
            if (selectedCertDir != null) {
                chainedCertDirField.setTextUntracked(selectedCertDir.toString());
                frame.setLastDirectory(selectedCertDir);
                fireSettingsChanged();
            }
        });
        addLabeledRowWithConstraints(CHAINED_CERTIFICATES_LABEL, chainedCertDirField, null, signWindowsBox, panel, 0, "If the key store selected does not contain intermediate or root certificates, you can supply them as *.cer, *.crt or *.pem files in this directory.<br/><br/>" + HelpTexts.DIRECTORY_NOTE, chainedCertDirButton, "growx, gaptop para|gaptop para");
        chainedCertDirField.putClientProperty("invertKeepDisabled", true);
        JLabel chainedCertDirLabel = (JLabel)chainedCertDirField.getClientProperty("label");
        chainedCertDirLabel.putClientProperty("invertKeepDisabled", true);
        // The directory field and its label are disabled while the command-line source is
        // selected.
        GuiUtil.disableWhileSelected(chainedCertDirField, commandButton);
        GuiUtil.disableWhileSelected(chainedCertDirLabel, commandButton);

        // The setter stores the new pattern list and then refreshes the read-only field, which is
        // not bound to the configuration.
        addPatternChooser("Additional binaries to be signed", binariesField, () -> getSigningConfig().getWindowsAdditionalBinaries(false), l -> {
            getSigningConfig().setWindowsAdditionalBinaries(l);
            refreshBinaries();
        }, signWindowsBox, panel, 0, "By default, install4j signs generated launchers and installer applications. You can sign other executables in the distribution tree as well by defining patters against with all files in the distribution tree are matched.<p>The matched files have to be <a href=\"https://en.wikipedia.org/wiki/Portable_Executable\">PE executables</a>, otherwise the build will fail.</p>", false);

        return panel;
    }

    private void refreshBinaries() {
        // Formats the stored pattern list into the read-only field, reading it through the same
        // getter the pattern chooser uses.
        showPatterns(getSigningConfig().getWindowsAdditionalBinaries(false), binariesField);
    }

    private void chooseKeystoreCertificate() {
        // The keystore can only be listed on Windows; elsewhere the user gets a message instead of
        // a chooser.
        if (Util.isWindows()) {
            try {
                // Passes the keystore selector and certificateField, so the chosen certificate can
                // be stored and shown.
                selectCertificate(getSigningConfig().getWindowsKeystore(), CertificateSource.STORE, certificateField, "Code-signing certificates in the Windows keystore:", new WindowsKeystoreSource(new CertificateLocator.SerialCertificateSource("", ""), getProjectConfig()).listCertificates(), List.of(), false);
            } catch (Pkcs11Exception e) {
                // If listCertificates throws, the arguments are still being evaluated, so
                // selectCertificate never runs; the trace is printed and nothing else changes.
                e.printStackTrace();
            }
        } else {
            GuiSupport.showMessage(this, "Only supported on Windows", "Certificates from the Windows keystore can only be selected and used on Windows machines.\nFor cross-platform compilation, the Windows keystore option cannot be used.", 2);
        }
    }
    
    private void refreshCertificateField() {
        // The field text is derived from the keystore selector, so this must run again after that
        // selection changes.
        updateFieldText(certificateField, getSigningConfig().getWindowsKeystore(), CertificateSource.STORE, false);
    }
}
