/*
 * Builds the macOS page of the code signing settings. A master check box enables a key source
 * choice between a PKCS #12 file and a PKCS #11 section, three read-only pattern lists edited
 * through dialogs, and notarization fields enabled by a second check box. The pattern fields are
 * never typed into: each change goes through a callback that writes the config and then refreshes
 * the field text. validateInput checks the stored CodeSigningConfig rather than the widgets, and
 * only when macOS signing is on.
 */
package com.install4j.codesigning.ui;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.LayoutGaps;
import com.welneria.internal.gui.MultilineLabel;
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
import com.install4j.ide.project.common.FileListContext;
import com.install4j.c.d.b.filelist.FileListDialog;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Step for macOS signing and notarization settings. Controls are created in createComponents, laid
 * out in layoutComponents and bound to the current CodeSigningConfig in loadConfiguration.
 */
public class MacCodeSigningStep extends AbstractCodeSigningStep {

    public static final String TITLE = "macOS Code Signing";
    public static final String SIGN_MACOS_NAME = "signMacos";
    public static final String PKCS12_FIELD = "macosPkcs12";
    public static final String BINARIES_FIELD = "macosBinaries";
    public static final String JARS_FIELD = "macosJars";
    public static final String EXCLUDED_DIRS_FIELD = "macosExcludedDirs";
    public static final String NOTARIZE_FIELD = "macosNotarize";
    public static final String API_ISSUER_FIELD = "macosApiIssuer";
    public static final String API_KEY_FIELD = "macosApiKey";
    public static final String API_PRIVATE_KEY_FIELD = "macosApiPrivateKey";

    private UndoableCheckBox signMacosBox;
    private UndoableEnumRadioGroup<KeySourceType> signingType;
    private BoundTextField pkcs12Field;
    private Pkcs11Section keystoreSelector;
    private JTextField binariesField;
    private JTextField jarsField;
    private JTextField excludedDirsField;
    private UndoableCheckBox notarizeBox;
    private BoundTextField apiIssuerField;
    private BoundTextField apiKeyField;
    private BoundTextField apiPrivateKeyField;
    /**
     * Created on the first press of the excluded-directories button and reused on later presses.
     */
    private FileListDialog excludedDirsDialog;

    public MacCodeSigningStep(ProjectContext frame, boolean advanced) {
        super(frame, advanced);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public String getDescription() {
        return "In this step, you can configure code signing for macOS. These code signing options apply to all configured macOS media files.";
    }

    @Override
    protected void loadConfiguration(boolean createNew) {
        super.loadConfiguration(createNew);
        CodeSigningConfig settings = getSigningConfig();
        // The casts fix which functional interface each method reference becomes when passed to
        // bind.
        signMacosBox.bind((ValueGetter<Boolean>) settings::isMacEnabled, settings::setMacEnabled);
        signingType.bind((ValueGetter<KeySourceType>) settings::getMacKeySource, (ValueSetter<KeySourceType>) settings::setMacKeySource);
        pkcs12Field.bind((ValueProvider<String>) settings::getMacPkcs12File, settings::setMacPkcs12File);

        // The PKCS #11 section is handed the nested settings object and binds its own controls to
        // it.
        keystoreSelector.bindConfig(settings.getMacPkcs11Settings());

        // The three pattern fields have no binding. They are filled here from the config and again
        // by each editor callback after a change.
        refreshBinaries();
        refreshJars();
        refreshExcludedDirs();

        notarizeBox.bind((ValueGetter<Boolean>) settings::isMacNotarize, settings::setMacNotarize);
        apiIssuerField.bind((ValueProvider<String>) settings::getMacApiIssuer, settings::setMacApiIssuer);
        apiKeyField.bind((ValueProvider<String>) settings::getMacApiKey, settings::setMacApiKey);
        apiPrivateKeyField.bind((ValueProvider<String>) settings::getMacApiPrivateKey, settings::setMacApiPrivateKey);
    }

    @Override
    public boolean validateInput() {
        CodeSigningConfig settings = getSigningConfig();
        // validateSource receives the key source together with both the PKCS #12 path and the PKCS
        // #11 settings and their controls; a false result ends validation at once.
        if (settings.isMacEnabled() && !validateSource(settings.getMacKeySource(), settings.getMacPkcs12File(false),  pkcs12Field, settings.getMacPkcs11Settings(), keystoreSelector)) return false;
        // Notarization fields are only checked when both signing and notarizing are on. They are
        // checked in the order issuer, key, private key; the first empty one is reported and
        // validation stops before super.validateInput.
        if (settings.isMacEnabled() && settings.isMacNotarize()) {
            if (settings.getMacApiIssuer(false).isEmpty()) {
                lateInit();
                showError("Please enter the App Store Connect issuer ID.", apiIssuerField);
                return false;
            }
            if (settings.getMacApiKey(false).isEmpty()) {
                lateInit();
                showError("Please enter the App Store Connect key ID.", apiKeyField);
                return false;
            }
            if (settings.getMacApiPrivateKey(false).isEmpty()) {
                lateInit();
                showError("Please enter the App Store Connect private key file.", apiPrivateKeyField);
                return false;
            }
        }
        return super.validateInput();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        signMacosBox = new UndoableCheckBox("Sign macOS media files", this, getFrame());
        signMacosBox.setName(SIGN_MACOS_NAME);
        // An anonymous subclass supplies "mac" as the group's name prefix.
        signingType = new UndoableEnumRadioGroup<KeySourceType>(KeySourceType.values(), this, getFrame()) {
            @Override
            protected String getNamePrefix() {
                return "mac";
            }
        };
        // The key source radio buttons follow the master check box.
        signingType.setEnabledBy(signMacosBox);
        pkcs12Field = createButtonFor(PKCS12_FIELD);
        keystoreSelector = new Pkcs11Section(false);
        // The section's components are created now, before buildPanel places them with layoutRows.
        keystoreSelector.initComponents();
        binariesField = createReadOnlyField(BINARIES_FIELD);
        jarsField = createReadOnlyField(JARS_FIELD);
        excludedDirsField = createReadOnlyField(EXCLUDED_DIRS_FIELD);
        notarizeBox = new UndoableCheckBox("Notarize with App Store Connect API", this, getFrame());
        notarizeBox.setName(NOTARIZE_FIELD);
        apiIssuerField = createBoundField(API_ISSUER_FIELD, "ASC API Issuer");
        apiKeyField = createBoundField(API_KEY_FIELD, "ASC API Key");
        apiPrivateKeyField = createBoundField(API_PRIVATE_KEY_FIELD, "ASC API Private Key");
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        add(buildPanel());
    }

    private JPanel buildPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));

        panel.add(new MultilineLabel("In order to sign macOS application bundles, you need a \"Developer ID Application\" code signing certificate from Apple together with its private key."), "spanx, growx, wrap para");
        panel.add(signMacosBox, "spanx, wrap unrel");

        // The same gap width goes to the PKCS #12 row and the PKCS #11 rows so the two sources
        // line up.
        int insetCorrection = getFieldGapWidth();
        addPkcs12Row(panel, signingType, pkcs12Field, insetCorrection);
        // The PKCS #11 rows receive the PKCS11 button of the same radio group that the PKCS #12
        // row uses.
        JRadioButton smartCard = signingType.getButton(KeySourceType.PKCS11);
        keystoreSelector.layoutRows(smartCard, panel, insetCorrection);

        // Each pattern chooser gets a getter for the current list and a callback that stores the
        // edited list and then refreshes the read-only field. Without the refresh call, the field
        // would keep showing the old patterns.
        addPatternChooser("Additional binaries to be signed", binariesField, () -> getSigningConfig().getMacAdditionalBinaries(false), files -> {
            getSigningConfig().setMacAdditionalBinaries(files);
            refreshBinaries();
        }, signMacosBox, panel, LayoutGaps.getIndent(), "If you plan to notarize media files, all native binaries in the distribution tree have to be signed, including binaries in JAR files. Binaries are identified with patterns that can contain the wildcards * and ?."
                + "<p>All files in the distribution tree are compared to these patterns. If a file matches one of the name patterns, install4j will try to determine if it is really a " +
                "<a href=\"https://en.wikipedia.org/wiki/Mach-O\">MACH-O binary</a>  and then sign it.</p>", false);

        addPatternChooser("JAR files to be scanned for binaries", jarsField, () -> getSigningConfig().getMacSearchedJars(), files -> {
            getSigningConfig().setMacSearchedJars(files);
            refreshJars();
        }, signMacosBox, panel, LayoutGaps.getIndent(), "The notarization process looks into JAR files and fails if they contain unsigned binaries."
                + "<p>install4j will inspect all JAR files that match a configured name pattern and scan their contents for binaries with the binary name patterns configured above.</p><p>By default, this is property is set to \"*\" to scan all JAR files. This can be time-consuming for some projects. To only scan some JAR files, delete the default entry and add patterns like \"jna-*\".</p>", false);

        addChooserRow("Directories excluded for additional signatures", excludedDirsField, signMacosBox, panel, LayoutGaps.getIndent(), "External app bundles or frameworks should be excluded from the built-in additional signature scan because install4j would sign them as stand-alone binaries only."
                        + "<p>External bundles have to be signed upfront with codesign with the same Developer ID certificate.</p>",
                e -> {
                    // Lazy creation: the dialog and its FileListContext are built from the current
                    // frame only once.
                    if (excludedDirsDialog == null) {
                        ProjectContext frame = getFrame();
                        excludedDirsDialog = new FileListDialog("Edit Excluded Directories", new FileListContext(frame), frame, frame.getFrame());

                    }

                    CodeSigningConfig config = getSigningConfig();
                    // The dialog is refilled from the config on every opening, so edits from a
                    // canceled session do not carry over.
                    excludedDirsDialog.setPaths(config.getMacExcludedDirs());
                    excludedDirsDialog.setVisible(true);
                    // On cancel, both the config and the field text stay unchanged.
                    if (!excludedDirsDialog.isCanceled()) {
                        List<String> list = excludedDirsDialog.getPaths();
                        // The chooser button is read from the field's "chooserButton" client
                        // property and cast to JButton, so the chooser row must have stored a
                        // button there. The config is then set and the field redrawn directly.
                        getFrame().getBindings()
                                .bindSelector(ValueProvider.ofPrimitive(config::getMacExcludedDirs), config::setMacExcludedDirs, () -> list, tempList -> showPatternsWithPlaceholder(tempList, excludedDirsField, ""), this, (JButton) excludedDirsField.getClientProperty("chooserButton"), UndoableBindings.changedText(excludedDirsField));
                        config.setMacExcludedDirs(list);
                        showPatternsWithPlaceholder(list, excludedDirsField, "");
                    }
                }, false);


        // The notarization box is enabled only with signing. The issuer, key and private key rows
        // below follow this box and are indented twice as far.
        HelpUtil.addWithHelp(GuiUtil.linkEnabled(notarizeBox, signMacosBox), "spanx, newline unrel, gapleft " + LayoutGaps.getIndent(), panel,
                "During notarization, the generated media files are uploaded to Apple, checked for compliance and added to Apple's database of authorized media files. A certificate for offline " +
                        "use is returned and stapled to the media file." +
                        "<p>To use the App Store Connect API for notarization, you need to specify issuer ID and key ID found in the App Store Connect account " +
                        "under \"Users and Access-&gt;Integrations-&gt;App Store Connect API\", as well as the private API key that you downloaded when creating a new API key in App Store Connect.</p>" +
                        "<p>See the <a href=\"install4j.concepts.codeSigning\">the documentation on code signing</a> for more information.</p>");
        // Issuer and key rows are added by hand as label and growing field pairs, filling the two
        // columns of each row.
        panel.add(GuiUtil.linkEnabled(new JLabel("Issuer ID:"), notarizeBox), "gapleft " + LayoutGaps.getIndent()*2);
        panel.add(GuiUtil.linkEnabled(changedText(apiIssuerField), notarizeBox), "growx");
        panel.add(GuiUtil.linkEnabled(new JLabel("Key ID:"), notarizeBox), "gapleft " + LayoutGaps.getIndent()*2);
        panel.add(GuiUtil.linkEnabled(changedText(apiKeyField), notarizeBox), "growx");
        // The private key file chooser is limited to the PKCS #8 extensions.
        addFileRow("Private API Key", apiPrivateKeyField, notarizeBox, panel, LayoutGaps.getIndent() * 2, PKCS8_EXTENSIONS, "PKCS #8 files", "", false);

        return panel;
    }

    private void refreshBinaries() {
        showPatterns(getSigningConfig().getMacAdditionalBinaries(false), binariesField);
    }

    private void refreshJars() {
        showPatterns(getSigningConfig().getMacSearchedJars(), jarsField);
    }

    /**
     * Uses the placeholder variant with an empty placeholder, as the excluded-directories callback
     * does, so both paths render the list the same way.
     */
    private void refreshExcludedDirs() {
        showPatternsWithPlaceholder(getSigningConfig().getMacExcludedDirs(), excludedDirsField, "");
    }

}
