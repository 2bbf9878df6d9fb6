/*
 * Wizard step that edits the language settings of the project templates: a principal language, its
 * custom localization file, a table of additional languages with their own files, and two options
 * for the language selection dialog. loadConfiguration fills the combo box and binds the file
 * field and check boxes. saveConfiguration registers the principal language with the undo manager
 * and saves the table. Choosing a new principal language goes through selectLanguage, which swaps
 * a language and its localization file between the principal slot and the table. updateCheckBoxes
 * sets the enabled state of the dialog options from the table's rows.
 */
package com.install4j.searchsequence2;

import com.welneria.internal.gui.HelpLinks;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.LayoutGaps;
import com.welneria.internal.gui.MultilineLabel;
import com.install4j.config.component.LanguageSettings;
import com.install4j.editor.binding.BoundTextField;
import com.install4j.editor.binding.UndoableBindings;
import com.install4j.editor.binding.UndoableCheckBox;
import com.install4j.editor.binding.ValueGetter;
import com.install4j.editor.binding.ValueProvider;
import com.install4j.dsl.annotations.LanguageRegistry;
import com.install4j.b.b.classpath.Language;
import com.install4j.gui.ProjectContext;
import com.install4j.steps.WizardStep;
import com.install4j.ide.gui.components.I18nCellEditor;
import com.install4j.frontend.steps.components.LanguageComboBox;
import com.install4j.ide.gui.components.TextSource;
import com.install4j.gui.steps.media.wizard.MediaWizardSteps;
import com.install4j.searchsequence.language.LanguageSelector;
import com.install4j.searchsequence.language.ResourceBundleFileChooser;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class LanguagesStep extends WizardStep {
    public static final String TITLE = "Languages";
    public static final String GLOBAL_FILE_EDITOR_PANEL = "globalFileEditorPanel";
    public static final String CUSTOM_LOCALIZATION_FILE = "customLocalizationFile";

    private static final String HELP_ID = "install4j.concepts.localization";

    private LanguageComboBox principalLanguageCombo;
    // suppresses the change notification while the combo box is set from the configuration
    private boolean updatingCombo = false;
    private I18nCellEditor editorPanel;
    private MultilineLabel hintLabel;
    /**
     * Holds the additional languages; whether it has rows decides whether the dialog options are
     * enabled.
     */
    private LanguageSelector languageTable;
    private UndoableCheckBox skipDialogCheckBox;
    private UndoableCheckBox alwaysPrincipalCheckBox;
    private BoundTextField customFileField;

    public LanguagesStep(ProjectContext frame, boolean supported) {
        super(frame, supported);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public String getDescription() {
        return "In this step, you can specify the languages that the generated installers should support. " +
                "Your installers can have a fixed language or they can be multi-language installers.";
    }

    @Override
    protected void loadConfiguration(boolean supported) {
        super.loadConfiguration(supported);
        final LanguageSettings languageSettings = getFrame().getProject().getTemplates().getLanguageSettings();
        final Language language = languageSettings.getLanguages();

        // The combo box's action listener fires on setSelectedItem. With the flag set it still
        // records the editor memento but skips fireSettingsChanged, so loading is not reported as
        // a change.
        updatingCombo = true;
        principalLanguageCombo.setSelectedItem(language.resolveLanguage());
        updatingCombo = false;

        // The custom localization file belongs to the principal language object, not to a table
        // row.
        customFileField.bind((ValueProvider<String>) language::getLocalizationFile, language::setLocalizationFile);
        languageTable.loadElements(supported);
        skipDialogCheckBox.bind((ValueGetter<Boolean>) languageSettings::getSkipLanguageSelection, languageSettings::setSkipLanguageSelection);
        alwaysPrincipalCheckBox.bind((ValueGetter<Boolean>) languageSettings::getLanguageSelectionInPrincipalLanguage, languageSettings::setLanguageSelectionInPrincipalLanguage);
        // Runs last, because the enabled state depends on the loaded table rows and on the bound
        // selection of the skip option.
        updateCheckBoxes();
    }

    @Override
    public void saveConfiguration() {
        super.saveConfiguration();
        final Language language = getFrame().getProject().getTemplates().getLanguageSettings().getLanguages();

        // The principal language is registered with the project's undo manager instead of being
        // written directly. The first two arguments read and write the configured language id, the
        // next two read and set the combo box, and the last argument labels the change.
        getFrame().getUndoManager().bindSelector(ValueProvider.ofPrimitive(language::getLanguageId), languageId -> {
                    // selectLanguage must run before setLanguageId: it still resolves the old
                    // principal language from the configuration, and that is the language it puts
                    // back into the table.
                    selectLanguage(languageId);
                    language.setLanguageId(languageId);
                }, () -> principalLanguageCombo.getSelectedLanguage().getId(),
                languageId -> principalLanguageCombo.setSelectedItem(LanguageRegistry.getInstance().findLanguage(languageId)),
                this, principalLanguageCombo,
                UndoableBindings.defaultChangedText("Principal language"));
        languageTable.saveElements();
    }

    // An additional language that becomes the principal language is removed from the table;
    // the previous principal language is added there instead.
    private void selectLanguage(String languageId) {
        final Language language = getProjectConfig().getTemplates().getLanguageSettings().getLanguages();
        // Re-selecting the current principal language changes nothing, so no row is moved.
        if (language.resolveLanguage().getId().equals(languageId)) {
            return;
        }

        // Read before any change, because the field and the configuration are overwritten below.
        final String oldLocalizationFile = language.getLocalizationFile(false);
        // Worked case: principal English with en.properties, table row German with de.properties.
        // Choosing German copies de.properties into the field and the configuration and removes
        // the German row; English with en.properties is then added below. Without a matching row,
        // the file is cleared.
        languageTable.getRows().stream().filter(customLanguage -> customLanguage.getLanguage().getLanguageId().equals(languageId)).findFirst().ifPresentOrElse(customLanguage -> {
                    final String localizationFile = customLanguage.getLanguage().getLocalizationFile(false);
                    customFileField.setText(localizationFile);
                    language.setLocalizationFile(localizationFile);
                    languageTable.setSelectedElement(customLanguage);
                    languageTable.removeSelectedRows();
                },
                () -> {
                    customFileField.setText("");
                    language.setLocalizationFile("");
                });
        // A previous principal language without a localization file is not added to the table; for
        // example, switching away from English with an empty file leaves no English row.
        if (!oldLocalizationFile.isEmpty()) {
            languageTable.addLanguage(language.resolveLanguage(), oldLocalizationFile);
        }
    }

    public LanguageRegistry.Language getPrincipalLanguage() {
        // Reads the combo box, not the configuration.
        return principalLanguageCombo.getSelectedLanguage();
    }

    @Override
    public String getConceptId() {
        return HELP_ID;
    }

    @Override
    public void modified() {
        super.modified();
        // Re-evaluates the check boxes on each modification reported to the step.
        updateCheckBoxes();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        principalLanguageCombo = new LanguageComboBox();
        hintLabel = new MultilineLabel();
        hintLabel.setText("If you define additional languages, the installer will ask the user to choose a language with the default selection set according to the system locale.");

        languageTable = new LanguageSelector(this);

        skipDialogCheckBox = new UndoableCheckBox("Skip language selection dialog if auto-detected locale matches a supported language", this, getFrame());
        alwaysPrincipalCheckBox = new UndoableCheckBox("Language selection always in principal language", this, getFrame());

        final ProjectContext frame = getFrame();

        customFileField = new BoundTextField(this, frame);
        customFileField.setName(CUSTOM_LOCALIZATION_FILE);

        // The cell editor combines the custom file field with a chooser for resource bundle files;
        // the layout places its component, not the bare text field.
        editorPanel = new I18nCellEditor(customFileField, languageTable, null, frame, new ResourceBundleFileChooser(frame), frame, this, TextSource.Kind.I18N);
        editorPanel.getComponent().setName(GLOBAL_FILE_EDITOR_PANEL);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        // Two columns, labels and growing controls; a plain wrap starts a new row after every
        // second cell.
        setLayout(new MigLayout("insets 0, wrap", "[][grow]"));

        final JLabel label;
        label = new JLabel("Principal language:");
        add(label);
        final String toolTipPrincipalLanguage = "The principal language is the language that your installer defaults to if no other supported languages match the locale at runtime." +
                "<p>You can override the principal language for each <a href=\"install4j.concepts.mediaFiles\">media file</a> in the \"" +
                MediaWizardSteps.getTitle("Principal language") +
                "\" step of the media wizard. Also, you can override the principal language from the command line with the <a href=\"install4j.cli.compiler\">sys.languageId variable</a>.";
        HelpUtil.addWithHelp(principalLanguageCombo, this, toolTipPrincipalLanguage);

        add(new JLabel(UndoableBindings.withColon("Custom localization file", customFileField)));
        HelpUtil.addWithHelp(editorPanel.getComponent(), "growx", this, "With a custom localization, you can localize your own messages in actions and screens. " +
                "Also, you can override the default messages in the <tt>$INSTALL4J_HOME/resource/messages</tt> directory." +
                "<p>" +
                HelpLinks.seeAlso("localization", HELP_ID));

        // newline para starts a new row after a paragraph gap, and spanx lets the text span both
        // columns.
        add(new JLabel("Choose additional languages for the installer:"), "newline para, spanx");


        // pushy gives the table the spare vertical space of the step.
        add(languageTable, "spanx, grow, pushy");
        add(hintLabel, "newline para, spanx, growx");

        // Both check boxes span both columns and are indented by the standard check box indent.
        HelpUtil.addWithHelp(skipDialogCheckBox, "newline unrel, spanx, gapleft " + LayoutGaps.checkBoxIndent(), this, "By default, the language selection dialog is always displayed if you add at least one additional language. " +
                "If you select this option, the language selection dialog is only displayed if the installer cannot find a match between a supported language " +
                "(either principal or additional language) and the auto-detected locale at runtime.");
        HelpUtil.addWithHelp(alwaysPrincipalCheckBox, "spanx, gapleft " + LayoutGaps.checkBoxIndent(), this, "By default, the language selection dialog is localized in the detected locale if possible. " +
                "If you select this option, the language selection dialog is always localized in the principal language.");
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        principalLanguageCombo.addActionListener(e -> {
            saveEditorMemento();
            // saveEditorMemento runs for every selection, including the one set while loading; the
            // flag suppresses only the settings change.
            if (!updatingCombo) {
                fireSettingsChanged();
            }
        });
    }

    private void updateCheckBoxes() {
        // With an empty table both boxes are disabled. With rows, the principal language option is
        // enabled only while skipping is off; for example, one row with skip selected leaves skip
        // enabled and the other option disabled.
        final boolean tableEnabled = !languageTable.hasNoRows();
        skipDialogCheckBox.setEnabled(tableEnabled);
        alwaysPrincipalCheckBox.setEnabled(tableEnabled && !skipDialogCheckBox.isSelected());
    }

    private void saveEditorMemento() {
        final Object selectedItem = principalLanguageCombo.getSelectedItem();
        // Stored on every combo action, so the property holds the latest selection, whether loaded
        // or chosen.
        editorPanel.getTextField().putClientProperty("editorMemento", selectedItem);
    }

}
