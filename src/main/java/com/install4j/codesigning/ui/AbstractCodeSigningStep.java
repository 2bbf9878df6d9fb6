/*
 * Builds the shared form rows for code-signing wizard steps: labeled file, keystore and pattern
 * chooser rows whose label, text field, chooser button and row panel are enabled and shown
 * together with a source toggle button. Pkcs11Section groups the PKCS #11 library, slot,
 * certificate-source and certificate-file controls for either the Windows or the macOS settings.
 * It binds them to a signing config and opens the HSM to list slots or certificates. Each
 * certificate change, whether picked from a dialog, entered manually or cleared, goes through
 * recordCertificateChange. That method pushes an undoable edit holding before and after copies of
 * the selector and rewrites the read-only display field through updateFieldText.
 */
package com.install4j.codesigning.ui;

import com.welneria.internal.annotations.Html;
import com.welneria.internal.gui.PopupActionMenu;
import com.welneria.internal.gui.FileChooserUtil;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.DialogButton;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.Icons;
import com.welneria.internal.gui.LayoutGaps;
import com.welneria.internal.gui.PopupMenuButton;
import com.welneria.internal.util.StringUtil;
import com.install4j.launcher.AlertDialogs;
import com.install4j.api.Util;
import com.install4j.compiler.MediaBuilder;
import com.install4j.compiler.build.SigningPlatform;
import com.install4j.config.HelpTexts;
import com.install4j.config.settings.AbstractSigningConfig;
import com.install4j.config.settings.CertificateSelector;
import com.install4j.config.settings.CertificateSource;
import com.install4j.config.settings.CodeSigningConfig;
import com.install4j.config.settings.KeySourceType;
import com.install4j.launcher.Logger;
import com.install4j.editor.binding.BoundSpinner;
import com.install4j.editor.binding.BoundTextField;
import com.install4j.editor.binding.ConfigUndoableEdit;
import com.install4j.editor.binding.UndoableBindings;
import com.install4j.editor.binding.UndoableEnumComboBox;
import com.install4j.editor.binding.UndoableEnumRadioGroup;
import com.install4j.editor.binding.ValueGetter;
import com.install4j.editor.binding.ValueProvider;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.launcher2.BuildException;
import com.install4j.gui.ProjectContext;
import com.install4j.steps.WizardStep;
import com.install4j.security.CertificateChain;
import com.install4j.signing.hardware.token.TokenCertificate;
import com.install4j.signing.keystore.KeystoreCertificate;
import com.install4j.signing.pkcs11.slots.Pkcs11Slot;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.Pkcs11LoginException;
import com.install4j.security.credentials.SerialCertificateSource;
import com.install4j.security.pkcs11.Pkcs11Slots;
import com.install4j.security.pkcs11.Pkcs11Store;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractCodeSigningStep extends WizardStep {

    /**
     * Returned by getConceptId as this step's concept identifier.
     */
    public static final String CONCEPT_KEY = "install4j.concepts.codeSigning";

    public static final String CODE_SIGNING_TITLE = "Code Signing";

    /**
     * Platform prefixes that platformKey puts in front of component names, so "windows" plus
     * "pkcs11Library" gives "windowspkcs11Library" and the Windows and macOS sections get distinct
     * names.
     */
    public static final String WINDOWS_KEY = "windows";
    public static final String MAC_KEY = "mac";

    /**
     * Component names that addKeystoreRow gives to the three items of the certificate popup menu.
     */
    public static final String SELECT_FROM_KEYSTORE = "selectFromKeystore";
    public static final String CONFIGURE_MANUALLY = "configureManually";
    public static final String CLEAR_CERTIFICATE = "clearCertificate";
    /**
     * Name suffixes for the PKCS #11 components, always combined with a platform prefix by
     * platformKey.
     */
    public static final String PKCS11_LIBRARY = "pkcs11Library";
    public static final String PKCS11_CERTIFICATE = "pkcs11Certificate";
    public static final String SLOT_SPINNER = "slotSpinner";
    /**
     * Appended to the text field's name to name the popup chooser button in addKeystoreRow;
     * createChooserButton appends the same literal.
     */
    public static final String CHOOSER_BUTTON = "ChooserButton";

    /**
     * Extension filter and description passed to the file chooser of the PKCS #12 row in
     * addPkcs12Row.
     */
    public static final String[] PKCS12_EXTENSIONS = new String[]{"p12", "pfx"};
    public static final String PKCS12_DESCRIPTION = "PKCS #12 files";

    public static final String[] PKCS8_EXTENSIONS = new String[]{"p8"};
    public static final String PKCS8_DESCRIPTION = "PKCS #8 files";

    /**
     * Picks the native library extensions for the running OS: ".dll" on Windows, ".dylib" and
     * ".so" on macOS, and null on any other OS, which then goes to the library chooser as its
     * extension list.
     */
    @Nullable
    private static String[] getLibraryExtensions() {
        if (Util.isWindows()) {
            return new String[]{".dll"};
        }
        if (Util.isMacOS()) {
            return new String[]{".dylib", ".so"};
        }
        return null;
    }

    /**
     * Evaluated once when the class is initialized, so it reflects the OS the editor runs on.
     */
    @Nullable
    public static final String[] LIBRARY_EXTENSIONS = getLibraryExtensions();
    public static final String LIBRARY_DESCRIPTION = "Native libraries";

    /**
     * addPatternChooser reads the current patterns through this and hands the same getter to the
     * undo manager, so undo and redo use the same accessor.
     */
    protected interface PatternSource {

        List<String> getPatterns();

    }

    /**
     * Receives the list chosen in the pattern dialog and is also the setter the undo binding uses
     * to restore an earlier list.
     */
    protected interface PatternTarget {

        void setPatterns(List<String> patterns);

    }

    /**
     * Lets a keystore row look up the selector and certificate source at click time rather than at
     * layout time; Pkcs11Section's implementation reads through getKeystoreConfig on each call.
     */
    protected interface KeystoreSelection {
        CertificateSelector getKeystoreEntry();
        CertificateSource getKeystoreType();
    }

    /**
     * Client property keys under which addLabeledRowWithConstraints stores a text field's chooser
     * button and label. CertificateChangeEdit and addPatternChooser read the button back, and
     * Pkcs11Section reads the label to hide it.
     */
    protected static final String CHOOSER_BUTTON_NAME = "chooserButton";
    protected static final String LABEL_NAME = "label";

    /**
     * Created on the first pattern chooser click and reused for every later one.
     */
    private PatternSelectorDialog chooserStep;

    public AbstractCodeSigningStep(ProjectContext frame, boolean embedded) {
        super(frame, embedded);
    }

    @Override
    public String getTitle() {
        return CODE_SIGNING_TITLE;
    }

    /**
     * Returns false at the first missing value and shows an error pointing at the matching field.
     * PKCS12 needs a non-empty mainValue, which must not be null. PKCS11 needs a library, and also
     * a certificate file when the certificate source is FILE. Any other source always passes, as
     * does every source of a step that falls back to a default key store.
     */
    protected boolean validateSource(KeySourceType source, String mainValue, BoundTextField mainField, AbstractSigningConfig settings, Pkcs11Section pkcs11) {
        if (isUsingKeystoreDefault()) {
            return true;
        }
        switch (source) {
            case PKCS12:
                if (mainValue.isEmpty()) {
                    lateInit();
                    showError("Please choose the PKCS12 file first.", mainField);
                    return false;
                }
                break;
            case PKCS11:
                if (settings.getLibrary(false).isEmpty()) {
                    lateInit();
                    showError("Please choose a PKCS #11 library first.", pkcs11.libraryChooser);
                    return false;
                }
                if (settings.getCertificateType() == CertificateSource.FILE && settings.getCertificateFile(false).isEmpty()) {
                    lateInit();
                    showError("Please choose a certificate file first.", pkcs11.certificateFileChooser);
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Pkcs11Section resolves its platform settings through this on every access, so a subclass
     * override changes which config the section edits.
     */
    protected CodeSigningConfig getSigningConfig() {
        return getConfig().getCodeSigning();
    }

    @Override
    public String getConceptId() {
        return CONCEPT_KEY;
    }

    /**
     * Returning false makes validateSource check the fields; a subclass returns true to skip the
     * checks.
     */
    @Override
    protected boolean isUsingKeystoreDefault() {
        return false;
    }

    /**
     * Builds HTML help where processedTarget is the verb for the executable, so "signed" yields
     * "...that is currently being signed." followed by the working directory and $OUTFILE
     * paragraphs.
     */
    @NotNull
    public static String getCommandLineHelp(String processedTarget) {
        return "In the command line you can use the <tt>$EXECUTABLE</tt> variable to reference the full path of the executable " +
                "that is currently being " + processedTarget +
                ".<p>The working directory of the executed process is the directory where your project file is located, " +
                "so you can use relative file names for key or certificate files.</p><p>If the " +
                "signing command cannot replace the executable directly, but rather needs a separate output file, use the " +
                "<tt>$OUTFILE</tt> variable. It will receive a temporary output file name that will be moved back to the " +
                "processed executable after the command has completed.</p>";
    }


    /**
     * Creates a BoundTextField with the given component name and no undo subject; addFileRow sets
     * the subject when the row is laid out.
     */
    protected BoundTextField createButtonFor(String name) {
        return createBoundField(name, (String)null);
    }

    /**
     * With a null subject no undo subject is set on the field.
     */
    protected BoundTextField createBoundField(@NotNull String name, @Nullable String subject) {
        BoundTextField filePath = new BoundTextField(this, getFrame());
        filePath.setName(name);
        if (subject != null) {
            UndoableBindings.setSubject(subject, filePath);
        }
        return filePath;
    }

    /**
     * Display-only field: it cannot be edited or focused, and for certificates its text is written
     * only by updateFieldText.
     */
    protected JTextField createReadOnlyField(String name) {
        JTextField textField = new JTextField();
        textField.setName(name);
        textField.setEditable(false);
        textField.setFocusable(false);
        return textField;
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // Runs after super.layoutComponents so component state reflects the settings just loaded.
        refresh();
    }

    /**
     * Indent plus label gap, so row labels start one label gap further right than the radio
     * buttons, which are placed at the plain indent.
     */
    protected int getFieldGapWidth() {
        return LayoutGaps.getIndent() + LayoutGaps.getLabelGap();
    }

    /**
     * Puts the PKCS #12 radio button on its own line, then adds the file row, which is enabled and
     * shown only with that button. The hint is non-null, so the variable hint is appended to it.
     */
    protected void addPkcs12Row(JPanel panel, UndoableEnumRadioGroup<KeySourceType> codesigningSource, BoundTextField filePath, int gapWidth) {
        JRadioButton button = codesigningSource.getButton(KeySourceType.PKCS12);
        panel.add(button, "spanx, newline unrel, gapleft " + LayoutGaps.getIndent());
        addFileRow("PKCS #12 file", filePath, button, panel, gapWidth, PKCS12_EXTENSIONS, PKCS12_DESCRIPTION, "A PKCS #12 file is a keystore in text file format. For code signing, it must contain a certificate as well as the private key.", false);
    }

    /**
     * Holds the PKCS #11 controls for one platform. initComponents must run before layoutRows and
     * bindConfig, which use the fields it creates.
     */
    protected class Pkcs11Section {

        /**
         * Chooses between the Windows and macOS PKCS #11 settings and the matching component name
         * prefix.
         */
        private final boolean windows;
        private BoundSpinner slotSpinner;
        private BoundTextField libraryChooser;
        private JTextField certificateField;
        private UndoableEnumComboBox<CertificateSource> certificateSource;
        private BoundTextField certificateFileChooser;

        protected Pkcs11Section(boolean windows) {
            this.windows = windows;
        }

        /**
         * Fetched anew on each call, so browsing always uses the settings as they are now.
         */
        private AbstractSigningConfig getKeystoreConfig() {
            return windows ? getSigningConfig().getWindowsPkcs11Settings() : getSigningConfig().getMacPkcs11Settings();
        }

        private String platformKey(String fieldName) {
            return (windows ? WINDOWS_KEY : MAC_KEY) + fieldName;
        }

        public void initComponents() {
            libraryChooser = createButtonFor(platformKey(PKCS11_LIBRARY));
            certificateField = createReadOnlyField(platformKey(PKCS11_CERTIFICATE));
            UndoableBindings.setSubject("PKCS #11 keystore certificate", certificateField);
            certificateSource = new UndoableEnumComboBox<>(CertificateSource.values(), AbstractCodeSigningStep.this, getFrame());
            UndoableBindings.setSubject("PKCS #11 certificate search strategy", certificateSource);
            certificateFileChooser = new BoundTextField(AbstractCodeSigningStep.this, getFrame());
            UndoableBindings.setSubject("PKCS #11 certificate file", certificateFileChooser);
            // Slot indexes range from 0 to 99 in steps of 1 and start at 0.
            slotSpinner = new BoundSpinner(new SpinnerNumberModel(0, 0, 99, 1), AbstractCodeSigningStep.this, getFrame());
            ((JSpinner.DefaultEditor)slotSpinner.getEditor()).getTextField().setColumns(2); // 2 columns is good for 00-99
            slotSpinner.setName(platformKey(SLOT_SPINNER));
        }

        /**
         * Lays out the PKCS #11 radio button, then the library, slot, certificate and certificate
         * file rows. Every row is enabled and shown together with pkcs11Button.
         */
        public void layoutRows(JRadioButton pkcs11Button, JPanel ui, int fieldGapWidth) {
            ui.add(pkcs11Button, "spanx, newline unrel, gapleft " + LayoutGaps.getIndent());
            addFileRow("PKCS #11 library", libraryChooser, pkcs11Button, ui, fieldGapWidth, LIBRARY_EXTENSIONS, LIBRARY_DESCRIPTION, null, true);
            String slotLabel = "Slot index";
            UndoableBindings.setSubject(slotLabel, slotSpinner);
            // The slot row's chooser button opens browseSlots. The row is added with gap -1, which
            // adds its label without constraints, and with "|wrap" as the row constraints.
            JButton chooserButton = createChooserButton(slotLabel, slotSpinner, pkcs11Button, e -> browseSlots());
            addLabeledRowWithConstraints(slotLabel, slotSpinner, null, pkcs11Button, ui, -1, "A hardware security module (HSM) is accessible through its native driver library. Select the library that was " +
                    "delivered together with your HSM.<p>If a single driver is used to access multiple HSMs, you can select the HSM by changing the slot index. The default slot " +
                    "index is 0, this is the correct setting if you only have one HSM.</p>", chooserButton, "|wrap");
            // Reads selector and source through getKeystoreConfig on every call instead of
            // capturing them, so the popup menu always acts on the current settings.
            KeystoreSelection keystoreSelection = new KeystoreSelection() {
                @Override
                public CertificateSelector getKeystoreEntry() {
                    return getKeystoreConfig().getIdentifier();
                }

                @Override
                public CertificateSource getKeystoreType() {
                    return getKeystoreConfig().getCertificateType();
                }
            };
            addKeystoreRow("Certificate", certificateField, certificateSource, keystoreSelection, pkcs11Button, ui, fieldGapWidth,
                    "Each hardware security module (HSM) can store multiple certificates. When you extend the validity of a certificate, a new certificate will typically be " +
                            "added to the same HSM.", e -> browseCertificates(), true);
            // Has no extension filter, and the selection listener below hides it unless the
            // certificate source is FILE.
            JPanel fileRow = addFileRow(
            "Certificate file", certificateFileChooser, pkcs11Button, ui, fieldGapWidth, null, null,
            "Specify a PEM-encoded X.509 certificate file. This is useful for situations where the certificate or the full certificate chain cannot be found in the keystore.", false);
            // When the source changes, the certificate file row and its label are shown only for
            // FILE, and the certificate text is rebuilt because updateFieldText formats STORE and
            // FILE differently.
            certificateSource.addSelectionListener(e -> {
                CertificateSource source = certificateSource.getSelectedValue();
                boolean b = source == CertificateSource.FILE;
                fileRow.setVisible(b);
                ((JComponent)certificateFileChooser.getClientProperty(LABEL_NAME)).setVisible(b);
                updateFieldText(certificateField, keystoreSelection.getKeystoreEntry(), source, true);
            });
        }

        /**
         * Uses the trimmed library path from the settings; a blank path only shows the
         * library-required message. Otherwise it lists the library's slots in a dialog and moves
         * the spinner to the chosen slot.
         */
        private void browseSlots() {
            String library = getKeystoreConfig().getLibrary(true).trim();
            if (!library.isEmpty()) {
                try {
                    List slots = Pkcs11Slots.listSlots(new File(library));
                    SlotSelectorDialog slotSelector = new SlotSelectorDialog(getFrame().getFrame(), SlotSelectorDialog.SlotRow.toRows(slots), "Select a Slot", "Present tokens for PKCS# 11 library:");
                    slotSelector.setVisible(true);
                    if (!slotSelector.isCanceled()) {
                        Pkcs11Slot slot = ((SlotSelectorDialog.SlotRow)slotSelector.getSelected()).getSlot();
                        // The spinner is set only when the index differs, so choosing the slot
                        // already shown leaves it untouched.
                        if (((Number) slotSpinner.getValue()).longValue() != slot.getIndex()) {
                            slotSpinner.setValue(slot.getIndex());
                        }
                    }
                } catch (Exception e) {
                    // Any failure while listing slots or showing the dialog is reported through
                    // the HSM error dialog.
                    showHsmError(e);
                }
            } else showLibraryRequired();
        }

        /**
         * Moves focus to the certificate field, then shows the info dialog saying the library must
         * be configured first.
         */
        private void showLibraryRequired() {
            certificateField.requestFocus();
            AlertDialogs.showInfo(AbstractCodeSigningStep.this, "The PKCS #11 library has to be configured first.", null, 2);
        }

        /**
         * Opens the PKCS #11 store for the configured library, slot and certificate source,
         * unlocks it for the section's platform, then offers its certificate and private key
         * entries in selectCertificate. The list title reads "Private Keys" for the FILE source
         * and "Certificates" otherwise.
         */
        private void browseCertificates() {
            String library = getKeystoreConfig().getLibrary(true).trim();
            if (!library.isEmpty()) {
                try {
                    CertificateChain cs = Pkcs11Store.open(null, new File(library), getKeystoreConfig().getSlot(), getKeystoreConfig().getCertificateType(), null, new SerialCertificateSource("", ""), true);
                    MediaBuilder.unlockKeyStore(windows ? SigningPlatform.WINDOWS : SigningPlatform.MACOS, cs, Logger.NO_OP_LOGGER);
                    // The cast holds: Pkcs11Store.open returns a Pkcs11Store.
                    Pkcs11Store keyStore = (Pkcs11Store) cs;
                    selectCertificate(getKeystoreConfig().getIdentifier(), getKeystoreConfig().getCertificateType(), certificateField,
                            (getKeystoreConfig().getCertificateType() == CertificateSource.FILE ? "Private Keys" : "Certificates") + " in the PKCS #11 keystore:",
                      keyStore.getCertificateEntries(), keyStore.getPrivateKeyEntries(), cs instanceof Pkcs11Store);
                } catch (Pkcs11Exception | Pkcs11LoginException e) {
                    showHsmError(e);
                } catch (BuildException e) {
                    // A silent BuildException shows no dialog.
                    if (!e.isSilent()) {
                        showHsmError(e);
                    }
                }
            } else showLibraryRequired();
        }

        /**
         * Reports the innermost cause. The identity set stops the walk when a cause repeats, so a
         * chain where A causes B and B causes A ends at B. The message is followed by stack frames
         * appended while they come from classes starting with "sun.", including the first other
         * frame. Frames sun.a, sun.b, com.x, com.y give sun.a, sun.b and com.x. A null message is
         * shown as "null".
         */
        private void showHsmError(Throwable t) {
            // report the innermost cause, guarding against cyclic cause chains
            Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            Throwable leaf = t;
            while (seen.add(leaf) && leaf.getCause() != null) {
                leaf = leaf.getCause();
            }
            leaf.printStackTrace();
            StringBuilder msg = new StringBuilder(String.valueOf(leaf.getMessage()));
            for (StackTraceElement e : leaf.getStackTrace()) {
                msg.append('\n');
                msg.append(e.toString());
                if (!e.getClassName().startsWith("sun.")) {
                    break;
                }
            }
            AlertDialogs.showInfo(AbstractCodeSigningStep.this, "Error", "(?raw)An error occurred while accessing the hardware security module.\n\nThe error message is: " + msg, 0);
        }

        /**
         * Binds library, certificate source, certificate file and slot to the settings. The
         * certificate field is not bound, so its text is set here and afterwards only by
         * updateFieldText.
         */
        public void bindConfig(AbstractSigningConfig settings) {
            libraryChooser.bind((ValueProvider<String>)settings::getLibrary, settings::setLibrary);
            certificateSource.bind((ValueGetter<CertificateSource>)settings::getCertificateType, settings::setCertificateType);
            certificateFileChooser.bind((ValueProvider<String>)settings::getCertificateFile, settings::setCertificateFile);
            slotSpinner.bind((ValueGetter<Integer>)settings::getSlot, settings::setSlot);
            updateFieldText(certificateField, settings.getIdentifier(), settings.getCertificateType(), true);
        }
    }

    /**
     * Snapshots the frame's modified flag and the selector before showing a dialog. STORE lists
     * certificates and FILE lists private keys. A change is applied to the selector in place and
     * recorded only when the dialog is not canceled, an entry is chosen and it differs from the
     * current selection by matchesEntry.
     */
    protected void selectCertificate(CertificateSelector certificateSelector, CertificateSource source, JTextField textField, String listTitle, List<KeystoreCertificate> certificates, List<TokenCertificate> privateKeys, boolean tokenTransformAware) {
        boolean modified = getFrame().isModified();
        CertificateSelector copy = certificateSelector.copy();
        switch (source) {
            case STORE: {
                CertificateSelectorDialog certificateSelectorDialog = CertificateSelectorDialog.create(getFrame().getFrame(), CertificateRow.wrapAll(certificates), "Select a Certificate",
                        listTitle, tokenTransformAware);
                certificateSelectorDialog.setVisible(true);
                if (!certificateSelectorDialog.isCanceled()) {
                    KeystoreCertificate certificate = certificateSelectorDialog.getSelectedCertificate();
                    if (certificate != null && !certificateSelector.matchesEntry(certificate, certificateSelectorDialog.getSelectedType())) {
                        certificateSelector.applyFromEntry(certificate, certificateSelectorDialog.getSelectedType());
                        recordCertificateChange(certificateSelector, source, textField, tokenTransformAware, copy, modified);
                    }
                }
                break;
            }
            case FILE: {
                CertificateSelectorDialog2 certificateSelectorDialog = CertificateSelectorDialog2.create(
                        getFrame().getFrame(), LabelIdRow.wrapAll(privateKeys), "Select a Private Key",
                        listTitle, tokenTransformAware
                );
                certificateSelectorDialog.setVisible(true);
                if (!certificateSelectorDialog.isCanceled()) {
                    TokenCertificate entry = certificateSelectorDialog.getSelectedEntry();
                    if (entry != null && !certificateSelector.matchesEntry(entry, certificateSelectorDialog.getSelectionMode())) {
                        certificateSelector.applyFromEntry(entry, certificateSelectorDialog.getSelectionMode());
                        recordCertificateChange(certificateSelector, source, textField, tokenTransformAware, copy, modified);
                    }
                }
                break;
            }
        }
    }

    /**
     * Undoable certificate change: copy1 is the selector before the change and copy2 after it.
     * Undo and redo copy one of them into the live selector and refresh the display field.
     */
    private class CertificateChangeEdit extends ConfigUndoableEdit {

        private final CertificateSelector certificateSelector;
        private final CertificateSource source;
        private final CertificateSelector copy1;
        private final CertificateSelector copy2;
        private final JTextField textField;
        private final boolean tokenTransformAware;

        public CertificateChangeEdit(CertificateSelector certificateSelector, CertificateSource source, CertificateSelector copy1, JTextField textField, boolean modified, boolean tokenTransformAware) {
            super(UndoableBindings.changedText(textField),
                    ViewActivator.forViewSelectorItem(AbstractCodeSigningStep.this, AbstractCodeSigningStep.this.getFrame()), (JButton) textField.getClientProperty(CHOOSER_BUTTON_NAME), AbstractCodeSigningStep.this.getFrame(), modified);
            this.certificateSelector = certificateSelector;
            this.source = source;
            this.copy1 = copy1;
            // Snapshotted at construction, so the edit must be created after the selector has
            // already been changed, as every caller of recordCertificateChange does.
            this.copy2 = certificateSelector.copy();
            this.textField = textField;
            this.tokenTransformAware = tokenTransformAware;
        }

        @Override
        public void undoChange() throws CannotUndoException {
            apply(copy1);
        }

        @Override
        public void redoChange() throws CannotRedoException {
            apply(copy2);
        }

        private void apply(CertificateSelector copy) {
            certificateSelector.copyFrom(copy);
            updateFieldText(textField, certificateSelector, source, tokenTransformAware);
        }
    }

    /**
     * copy must be the selector as it was before the change and modified the frame's modified flag
     * from that moment; the edit is added first and the field refreshed afterwards.
     */
    private void recordCertificateChange(CertificateSelector certificateSelector, CertificateSource source, JTextField textField, boolean tokenTransformAware, CertificateSelector copy, boolean modified) {
        getFrame().getUndoManager().addEdit(new CertificateChangeEdit(certificateSelector, source, copy, textField, modified, tokenTransformAware));
        updateFieldText(textField, certificateSelector, source, tokenTransformAware);
    }

    /**
     * Formats the selector for display. For SERIAL with STORE, subject "CN=A", issuer "CN=B" and
     * empty serial give Subject="CN=A", Issuer="CN=B". For SERIAL with FILE, serial "42" gives
     * Private Key ID="42". For LABEL with FILE, label "k1" gives Private Key Label="k1". An empty
     * subject or ID shows the source's description only when tokenTransformAware is set, and any
     * other case leaves the field empty.
     */
    protected void updateFieldText(JTextField textField, CertificateSelector certificateSelector, CertificateSource source, boolean tokenTransformAware) {
        StringBuilder sb = new StringBuilder();
        switch (certificateSelector.getType()) {
            case SERIAL:
                switch (source) {
                    case STORE:
                        String s = certificateSelector.getSubject(false);
                        if (!s.isEmpty()) {
                            sb.append("Subject=\"").append(s).append('\"');
                            sb.append(", Issuer=\"").append(certificateSelector.getIssuer(false)).append('\"');
                            String s1 = certificateSelector.getSerial(false);
                            if (!s1.isEmpty()) {
                                sb.append(", Serial=\"").append(s1).append('\"');
                            }
                        } else {
                            if (tokenTransformAware) {
                                sb.append(source.getCertificateDescription());
                            }
                        }
                        break;
                    case FILE:
                        String id = certificateSelector.getSerial(false);
                        if (!id.isEmpty()) {
                            sb.append("Private Key ID=\"").append(id).append('\"');
                        } else {
                            if (tokenTransformAware) {
                                sb.append(source.getCertificateDescription());
                            }
                        }
                        break;
                }
                break;
            case LABEL:
                String label = certificateSelector.getLabel(false);
                if (!label.isEmpty()) {
                    if (source == CertificateSource.FILE) {
                        sb.append("Private Key ");
                    }
                    sb.append("Label=\"").append(label).append('\"');
                }
                break;
        }
        textField.setText(sb.toString());
    }

    /**
     * With a null hint the row gets no help. An empty hint gets just the variable hint, and any
     * other hint is followed by two line breaks and the variable hint. A canceled chooser changes
     * nothing; a chosen file sets the field, remembers its parent directory and fires a settings
     * change.
     */
    protected JPanel addFileRow(String labelBase, BoundTextField textField, JToggleButton button, JPanel panel, int gapWidth, String[] extensions, String description, @Nullable @Html String hint, boolean split) {
        UndoableBindings.setSubject(labelBase, textField);
        return addChooserRow(labelBase, textField, button, panel, gapWidth, hint != null ? (hint.isEmpty() ? "" : hint + "<br/><br/>") + HelpTexts.VARIABLE_HINT : null, e -> {
            ProjectContext frame = getFrame();
            File selectedFile = FileChooserUtil.chooseFile(frame.getFrame(), frame.getLastDirectory(), "Choose " + labelBase, extensions,
                    description, null);
            if (selectedFile != null) {
                textField.setTextUntracked(selectedFile.toString());
                frame.setLastDirectory(selectedFile.getParentFile());
                fireSettingsChanged();
            }
        }, split);
    }

    /**
     * Adds a row whose browse button opens a popup to select from the keystore, configure manually
     * or clear. Selector and source are looked up through keystoreSelection each time an item is
     * used.
     */
    protected void addKeystoreRow(String labelBase, JTextField textField, JComponent valueComponent, KeystoreSelection keystoreSelection,
                                  JToggleButton button, JPanel panel, int gapWidth, @Nullable @Html String hint, ActionListener selectCertificateListener, boolean tokenTransformAware) {
        PopupActionMenu selectPopup = new PopupActionMenu();
        setItemName(selectPopup.add("Select From Keystore"), SELECT_FROM_KEYSTORE).addActionListener(selectCertificateListener);
        setItemName(selectPopup.add("Configure Manually"), CONFIGURE_MANUALLY).addActionListener((e -> openManualConfig(textField, keystoreSelection.getKeystoreEntry(), keystoreSelection.getKeystoreType(), tokenTransformAware)));
        setItemName(selectPopup.add("Clear"), CLEAR_CERTIFICATE).addActionListener(e -> {
            CertificateSelector certificateSelector = keystoreSelection.getKeystoreEntry();
            CertificateSource source = keystoreSelection.getKeystoreType();
            // When the selector matches its source, only an info message appears. Otherwise, after
            // the user confirms, the selector is snapshotted, reset and recorded as one undoable
            // change.
            if (certificateSelector.matches(source)) {
                AlertDialogs.showInfo(this, "No certificate has been configured yet.", null, 2);
            } else if (AlertDialogs.showChoice(this, "Really clear the certificate configuration?", null, DialogButton.PROCEED, DialogButton.CANCEL, 3).isAccepted()) {
                CertificateSelector copy = certificateSelector.copy();
                boolean modified = getFrame().isModified();
                certificateSelector.reset();
                recordCertificateChange(certificateSelector, source, textField, tokenTransformAware, copy, modified);
            }
        });
        // Named after the text field plus CHOOSER_BUTTON, the same suffix createChooserButton uses
        // for plain chooser buttons.
        PopupMenuButton chooserButton = new PopupMenuButton(null, Icons.BROWSE, selectPopup);
        chooserButton.setName(textField.getName() + CHOOSER_BUTTON);
        addLabeledRow(labelBase, textField, valueComponent, button, panel, gapWidth, hint, chooserButton, false);
    }

    private JMenuItem setItemName(JMenuItem item, String name) {
        item.setName(name);
        return item;
    }

    /**
     * The copy is taken before the dialog is shown, so it holds the state before any manual edit.
     * A canceled dialog records nothing.
     */
    private void openManualConfig(JTextField textField, CertificateSelector certificateSelector, CertificateSource source, boolean tokenTransformAware) {
        boolean modified = getFrame().isModified();
        CertificateDialog certificateDialog = new CertificateDialog(getFrame(), certificateSelector, source, tokenTransformAware);
        CertificateSelector copy = certificateSelector.copy();
        certificateDialog.setVisible(true);
        if (!certificateDialog.isCanceled()) {
            recordCertificateChange(certificateSelector, source, textField, tokenTransformAware, copy, modified);
        }
    }

    protected JPanel addChooserRow(String label, JComponent textField, JToggleButton button, JPanel panel, int gapWidth, @Nullable @Html String hint, ActionListener listener, boolean split) {
        return addLabeledRow(label, textField, null, button, panel, gapWidth, hint, createChooserButton(label, textField, button, listener), split);
    }

    /**
     * Static so rows can be built without a step instance; the button is enabled only while the
     * toggle button is enabled and is named after the text field.
     */
    @NotNull
    protected static JButton createChooserButton(String label, JComponent textField, JToggleButton button, ActionListener listener) {
        UndoableBindings.setSubject(label, textField);
        JButton chooserButton = GuiUtil.enableWith(FileChooserUtil.createChooseButton(), button);
        chooserButton.setName(textField.getName() + "ChooserButton");
        chooserButton.addActionListener(listener);
        return chooserButton;
    }

    /**
     * Constraints are "growx" or "growx,split" when split is set.
     */
    protected JPanel addLabeledRow(String labelBase, JComponent textField, JComponent valueComponent, JToggleButton button, JPanel panel, int gapWidth, @Nullable @Html String hint, JButton chooserButton, boolean split) {
        return addLabeledRowWithConstraints(labelBase, textField, valueComponent, button, panel, gapWidth, hint, chooserButton, "growx" + (split ? ",split" : ""));
    }

    /**
     * Ties the label, text field, optional value component, chooser button and row panel to the
     * toggle button's enabled state, and the label, button and panel to its visibility. It stores
     * the button and label on the text field as client properties and returns the row panel so
     * callers can hide it. A negative gapWidth adds the label without constraints.
     */
    protected JPanel addLabeledRowWithConstraints(String labelBase, JComponent textField, JComponent valueComponent, JToggleButton button, JPanel panel, int gapWidth, @Nullable @Html String hint, JButton chooserButton, String constraints) {
        GuiUtil.linkVisible((Component)chooserButton, (JComponent)button);
        GuiUtil.enableWith(chooserButton, button);
        textField.putClientProperty(CHOOSER_BUTTON_NAME, chooserButton);
        JLabel label = new JLabel(labelBase + ":");
        textField.putClientProperty(LABEL_NAME, label);
        panel.add(GuiUtil.enableWith(label, button), gapWidth < 0 ? null : ("gapleft " + gapWidth));
        GuiUtil.enableWith(textField, button);
        if (valueComponent != null) {
            GuiUtil.enableWith(valueComponent, button);
        }
        GuiUtil.linkVisible((Component)label, (JComponent)button);
        // Only editable text fields go through changedText, and these must be BoundTextFields for
        // the cast; read-only display fields such as the certificate field are placed as they are.
        if (textField instanceof JTextField && ((JTextField) textField).isEditable()) {
            textField = changedText((BoundTextField) textField);
        }
        JPanel rowPanel = FileChooserUtil.createChooserPanel(textField, chooserButton, valueComponent);
        GuiUtil.linkVisible((Component)rowPanel, (JComponent)button);
        if (hint != null) {
            HelpUtil.addWithHelp(rowPanel, constraints, panel, hint);
        } else {
            panel.add(rowPanel, constraints);
        }
        return rowPanel;
    }

    /**
     * A null result from the dialog means nothing was chosen. Otherwise the undo binding is
     * registered with the current getter and setter before the new patterns are applied, and the
     * chooser button and change text are taken from the text field.
     */
    protected void addPatternChooser(String label, JTextField textField, PatternSource patternSource, PatternTarget patternTarget, JToggleButton button, JPanel panel, int gapWidth, @Html String hint, boolean split) {
        ActionListener action = e -> {
            if (chooserStep == null) {
                chooserStep = new PatternSelectorDialog(getFrame());
            }
            List<String> newPatterns = chooserStep.selectPatterns(patternSource.getPatterns(), StringUtil.decapitalize(label));
            if (newPatterns != null) {
                getFrame().getUndoManager().bindSelector(ValueProvider.ofPrimitive(patternSource::getPatterns), patternTarget::setPatterns,
                        () -> newPatterns, patterns -> {},
                        AbstractCodeSigningStep.this, (JButton) textField.getClientProperty(CHOOSER_BUTTON_NAME),
                        UndoableBindings.changedText(textField));
                patternTarget.setPatterns(newPatterns);
            }
        };
        addChooserRow(label, textField, button, panel, gapWidth, hint, action, split);
    }

    /**
     * Shows "[no patterns defined]" when the list is empty.
     */
    protected void showPatterns(List<String> patterns, JTextField textField) {
        showPatternsWithPlaceholder(patterns, textField, "[no patterns defined]");
    }

    protected void showPatternsWithPlaceholder(List<String> patterns, JTextField textField, String emptyPatterns) {
        StringBuilder s = new StringBuilder();
        if (patterns.isEmpty()) {
            s.append(emptyPatterns);
        } else {
            for (String pattern : patterns) {
                if (!s.isEmpty()) {
                    s.append("; ");
                }
                s.append(pattern);
            }
        }
        textField.setText(s.toString());
    }

}
