/*
 * Builds the auto-update section of a settings view: two optional version bounds bound directly to
 * an AutoUpdateSettings object, plus buttons that open dialogs for localized comment files and
 * custom attributes. setSettings must run before any button is used, because the edit methods and
 * label updaters read the settings field. For each dialog, the current list is converted to the
 * dialog's format and the result is converted back. It is then written to settings and, when an
 * editor is present, recorded as an undo edit that restores the previous list. Labels beside the
 * buttons summarise the counts.
 */
package com.install4j.autoupdate.options;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.view.ViewSelectorItem;
import com.install4j.api.beaninfo.FileContentType;
import com.install4j.api.beans.ExternalFile;
import com.install4j.config.ProjectConfig;
import com.install4j.config.settings.AutoUpdateSettings;
import com.install4j.config.settings.CustomAttribute;
import com.install4j.config.settings.ReleaseNotesFile;
import com.install4j.ide.gui.components.DialogOwner;
import com.install4j.steps.WizardStep;
import com.install4j.c.d.e.j.localizedfile.LocalizedExternalFileEditDialog;
import com.install4j.gui.steps.media.wizard.MediaWizardSteps;
import com.install4j.runtime.beans.KeyValuePair;
import com.install4j.editor.binding.BindingContext;
import com.install4j.editor.binding.BoundTextField;
import com.install4j.editor.binding.ConfigUndoableEdit;
import com.install4j.editor.binding.UndoableBindings;
import com.install4j.editor.binding.UndoableCheckBox;
import com.install4j.editor.binding.ValueGetter;
import com.install4j.editor.binding.ValueProvider;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.variables.ComponentFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AutoUpdateOptionsPanel extends JPanel implements ActionListener {

    /**
     * Assigned with setName in createComponents; public so the controls can be found by these
     * names outside this class.
     */
    public static final String MIN_CHECK_BOX_NAME = "minUpdatableVersionCheckBox";
    public static final String MIN_FIELD_NAME = "minUpdatableVersionTextField";
    public static final String MAX_CHECK_BOX_NAME = "maxUpdatableVersionCheckBox";
    public static final String MAX_FIELD_NAME = "maxUpdatableVersionTextField";
    public static final String FILES_BUTTON_NAME = "chooseFilesWithCommentsButton";
    public static final String ATTRIBUTES_BUTTON_NAME = "chooseAdditionalAttributesButton";

    /**
     * When true, the sections get titled help panels; otherwise plain panels are used and the
     * sections are separated by paragraph spacing.
     */
    private boolean showHelp;
    private WizardStep validator;
    private DialogOwner context;
    /**
     * May be null; undo edits for the file and attribute dialogs are recorded only when it is set.
     */
    private ViewSelectorItem editor;
    private BindingContext undoManager;
    private ComponentFactory project;

    private UndoableCheckBox minUpdatableCheckBox;
    private BoundTextField minUpdatableField;
    private UndoableCheckBox maxUpdatableCheckBox;
    private BoundTextField maxUpdatableField;
    private JButton filesEditButton;
    private JLabel filesLabel;
    private JButton attributesEditButton;
    private JLabel attributesLabel;

    /**
     * Assigned in setSettings; read by the edit methods, the label updaters and the undo edits.
     */
    private AutoUpdateSettings settings;
    /**
     * Both dialogs are created on first use and then reused for later edits.
     */
    private LocalizedExternalFileEditDialog fileChooserDialog;
    private AdditionalAttributesDialog attributesDialog;

    public AutoUpdateOptionsPanel(boolean showHelp, WizardStep validator, DialogOwner context, ViewSelectorItem editor, BindingContext undoManager, ComponentFactory project) {
        this.showHelp = showHelp;
        this.validator = validator;
        this.context = context;
        this.editor = editor;
        this.undoManager = undoManager;
        this.project = project;

        createComponents();
        layoutComponents();
        addListeners();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // One listener serves all four controls; toggling either check box re-evaluates the
        // enabled state of both fields.
        Object source = e.getSource();

        if (source == minUpdatableCheckBox || source == maxUpdatableCheckBox) {
            updateEnabledState();
        } else if (source == filesEditButton) {
            editFiles();
        } else if (source == attributesEditButton) {
            editAttributes();
        }
    }

    public void setSettings(AutoUpdateSettings settings) {
        // Each control gets a getter/setter pair on settings; the casts give each method reference
        // its target functional interface.
        minUpdatableCheckBox.bind((ValueGetter<Boolean>)settings::isUseMinUpdatableVersion, settings::setUseMinUpdatableVersion);
        minUpdatableField.bind((ValueProvider<String>)settings::getMinUpdatableVersionText, settings::setMinUpdatableVersion);
        maxUpdatableCheckBox.bind((ValueGetter<Boolean>)settings::isUseMaxUpdatableVersion, settings::setUseMaxUpdatableVersion);
        maxUpdatableField.bind((ValueProvider<String>)settings::getMaxUpdatableVersionText, settings::setMaxUpdatableVersion);

        this.settings = settings;
        // Refreshed after binding so field enablement and both summary labels reflect the new
        // settings object.
        updateEnabledState();
        updateFilesLabel();
        updateAttributesLabel();
    }

    /**
     * The minimum bound is checked first and the method returns on the first failure, so at most
     * one error is shown.
     */
    public boolean validateInput() {
        if (!validateField(minUpdatableField, minUpdatableCheckBox, "Please enter the minimum updatable version")) return false;
        if (!validateField(maxUpdatableField, maxUpdatableCheckBox, "Please enter the maximum updatable version")) return false;

        return true;
    }

    private boolean validateField(JTextField field, JCheckBox checkBox, String error) {
        // An unused bound passes whatever its text is. For example, an unchecked box with an empty
        // field returns true, while a checked box whose field holds only spaces trims to empty and
        // fails.
        if (!checkBox.isSelected()) return true;
        if (field.getText().trim().isEmpty()) {
            validator.showError(error, field);
            return false;
        }
        return true;
    }

    private void createComponents() {
        minUpdatableCheckBox = new UndoableCheckBox("Minimum updatable version:", editor, undoManager);
        minUpdatableCheckBox.setName(MIN_CHECK_BOX_NAME);
        minUpdatableField = new BoundTextField(30, editor, undoManager);
        minUpdatableField.setName(MIN_FIELD_NAME);
        maxUpdatableCheckBox = new UndoableCheckBox("Maximum updatable version:", editor, undoManager);
        maxUpdatableCheckBox.setName(MAX_CHECK_BOX_NAME);
        maxUpdatableField = new BoundTextField(30, editor, undoManager);
        maxUpdatableField.setName(MAX_FIELD_NAME);
        filesEditButton = new JButton("Edit");
        filesEditButton.setName(FILES_BUTTON_NAME);
        filesLabel = GuiUtil.minorLabel(new JLabel());
        attributesEditButton = new JButton("Edit");
        attributesEditButton.setName(ATTRIBUTES_BUTTON_NAME);
        attributesLabel = GuiUtil.minorLabel(new JLabel());
    }

    private void layoutComponents() {
        // Single fill column; "wrap" puts the version panel and the details panel on separate
        // rows.
        setLayout(new MigLayout("insets 0, wrap", "[grow, fill]", "[][]"));

        add(createVersionPanel());
        // Without help panels, "newline para" adds paragraph spacing between the two sections.
        add(createDetailsPanel(), showHelp ? "" : "newline para");
    }

    private JPanel createVersionPanel() {
        JPanel panel = showHelp ? GuiUtil.createTitledHelpPanel("Auto-Update Version Requirements", "The minimum and maximum updatable versions control if updater applications of already installed applications " +
                "should recognize the current version as a possible update.<p>" +
                "For example, if the installed version is 1.0 and a minimum updatable version of 2.0 is specified, the return value of <tt>UpdateDescriptor&#8203;.getPossibleUpdateEntry()</tt> will be <tt>null</tt> and the updater application will not detect a new version.<p>" +
                "The configured values are returned by <tt>UpdateDescriptorEntry&#8203;.getUpdatableVersionMin()</tt> and\n" +
                "<tt>UpdateDescriptorEntry&#8203;.getUpdatableVersionMax()</tt>. They can be overridden for each media file in the " +
                "\"" + MediaWizardSteps.getTitle("Auto-update options") + "\" step of the media file wizard."):new JPanel();

        // Two columns with wrap: each check box sits on the left and its field component on the
        // right, one bound per row.
        panel.setLayout(new MigLayout("insets 0, wrap", "[][grow]"));
        UndoableBindings.setSubject("Use minimum updatable version", minUpdatableCheckBox);
        panel.add(minUpdatableCheckBox);
        UndoableBindings.setSubject("Minimum updatable version", minUpdatableField);
        // The field is passed through project.createComponent, and the component it returns is
        // what gets added.
        panel.add(project.createComponent(minUpdatableField, true));
        UndoableBindings.setSubject("Use maximum updatable version", maxUpdatableCheckBox);
        panel.add(maxUpdatableCheckBox);
        UndoableBindings.setSubject("Maximum updatable version", maxUpdatableField);
        panel.add(project.createComponent(maxUpdatableField, true));

        return panel;
    }

    private JPanel createDetailsPanel() {
        JPanel panel = showHelp ? GuiUtil.createTitledPanel("Additional Details"):new JPanel();
        panel.setLayout(new MigLayout("insets 0", "[][grow]", showHelp ? "[][]unrel[][]":"[][]"));

        panel.add(new JLabel("Files with comments:"));
        // "split 3" lets the button and the components added after it share one cell, so the
        // summary label sits beside the button.
        HelpUtil.addWithHelp(filesEditButton, "split 3", panel, "This setting allows you to embed an comment in text or HTML format in the update descriptor. " +
                "You can configure a file for each <a href=\"install4j.concepts.localization\">configured language</a>. If you configure a comment file for at least " +
                "the principal language, a hyperlink that shows the comment in the appropriate language will be added to the \"New version available\" " +
                "screen in updaters that perform a version check.<p>" +
                "The comment in the user-selected language is returned by <tt>UpdateDescriptorEntry&#8203;.getComment()</tt>. " +
                "Comment files can be overridden for each media file in the " +
                "\"" + MediaWizardSteps.getTitle("Auto-update options") + "\" step of the media file wizard.<p>" +
                "The files with comments must be <b>encoded in UTF-8</b>.");
        panel.add(filesLabel);

        // This layout has no wrap, so "newline" is needed to start the attributes row.
        panel.add(new JLabel("Additional attributes:"), "newline");
        HelpUtil.addWithHelp(attributesEditButton, "split 3", panel, "Additional attributes can be used for custom logic in updaters. Attributes are simple key-value pairs.<p>" +
                "The configured attributes are returned by <code>UpdateDescriptorEntry&#8203;.getAdditionalAttribute(...)</code>. " +
                "They can be overridden for each media file in the " +
                "\"" + MediaWizardSteps.getTitle("Auto-update options") + "\" step of the media file wizard.");
        panel.add(attributesLabel);

        return panel;
    }

    private void addListeners() {
        minUpdatableCheckBox.addActionListener(this);
        maxUpdatableCheckBox.addActionListener(this);
        filesEditButton.addActionListener(this);
        attributesEditButton.addActionListener(this);
    }

    private void updateEnabledState() {
        minUpdatableField.setEnabled(minUpdatableCheckBox.isSelected());
        maxUpdatableField.setEnabled(maxUpdatableCheckBox.isSelected());
    }

    private void editFiles() {
        // Built once, with a CommentFileChooser limited to HTML and text files, and reused
        // afterwards.
        if (fileChooserDialog == null) {
            fileChooserDialog = new LocalizedExternalFileEditDialog(context, project, null, FileContentType.HTML, new CommentFileChooser(this, context.getFrame()));
        }

        // Kept as the undo state; the dialog itself works on a map keyed by language id.
        List<ReleaseNotesFile> before = settings.getCommentFiles();

        Map<String, ExternalFile> fileMap = toFileMap(before);
        fileChooserDialog.setFiles(fileMap);
        fileChooserDialog.setVisible(true);

        // Settings change only when the dialog was not canceled and reports a change; the label is
        // refreshed either way.
        if (!fileChooserDialog.isCanceled() && fileChooserDialog.isChanged()) {
            // Built from the same map object that was handed to setFiles, so it reflects whatever
            // that map holds after the dialog closes.
            List<ReleaseNotesFile> entries = toFileEntries(fileMap);
            settings.setCommentFiles(entries);
            // The undo edit is recorded only when an editor is present; the settings change
            // applies either way.
            if (editor != null) {
                undoManager.getUndoManager().addEdit(new FilesWithCommentsChange(before, entries));
            }
        }
        updateFilesLabel();
    }

    private Map<String, ExternalFile> toFileMap(List<ReleaseNotesFile> files) {
        // LinkedHashMap keeps the order of the comment list. If a language id repeats, it keeps
        // its first position but holds the last file.
        Map<String, ExternalFile> entries = new LinkedHashMap<>();
        for (ReleaseNotesFile f : files) {
            entries.put(f.getLanguageId(), new ExternalFile(f.resolveLocation(false)));
        }
        return entries;
    }

    private List<ReleaseNotesFile> toFileEntries(Map<String, ExternalFile> fileMap) {
        // New entries are created against the project of the context's frame, the same one used by
        // toAttributeEntries.
        ProjectConfig projectConfig = context.getFrame().getProject();
        List<ReleaseNotesFile> entries = new ArrayList<>();
        for (Map.Entry<String, ExternalFile> entry : fileMap.entrySet()) {
            ReleaseNotesFile file = new ReleaseNotesFile(projectConfig);
            file.setLanguageId(entry.getKey());
            // Only the language id and the path carry over; each entry is a new ReleaseNotesFile.
            file.setLocation(entry.getValue().getPath());
            entries.add(file);
        }
        return entries;
    }

    private void editAttributes() {
        if (attributesDialog == null) {
            attributesDialog = new AdditionalAttributesDialog(this, project);
        }

        // Kept as the undo state and converted to pairs for the dialog.
        List<CustomAttribute> before = settings.getCustomAttributes();

        attributesDialog.setAttributes(toKeyValuePairs(before));
        attributesDialog.setVisible(true);

        // Same rule as for files: only a modified, non-canceled dialog writes settings, and the
        // label is refreshed regardless.
        if (!attributesDialog.isCanceled() && attributesDialog.isModified()) {
            List<CustomAttribute> entries = toAttributeEntries(attributesDialog.getAttributes());
            settings.setCustomAttributes(entries);
            if (editor != null) {
                undoManager.getUndoManager().addEdit(new AdditionalAttributesChange(before, entries));
            }
        }
        updateAttributesLabel();
    }

    private List<KeyValuePair> toKeyValuePairs(List<CustomAttribute> customAttributes) {
        List<KeyValuePair> pairs = new ArrayList<>();
        // Order and duplicate names are kept, one pair per attribute.
        for (CustomAttribute customAttribute : customAttributes) {
            pairs.add(new KeyValuePair(customAttribute.getName(), customAttribute.getValue()));
        }
        return pairs;
    }

    private List<CustomAttribute> toAttributeEntries(List<KeyValuePair> keyValuePairs) {
        ProjectConfig projectConfig = context.getFrame().getProject();
        List<CustomAttribute> attributes = new ArrayList<>();
        for (KeyValuePair pair : keyValuePairs) {
            // Each pair becomes a fresh CustomAttribute bound to the frame's project; only name
            // and value are copied.
            CustomAttribute customAttribute = new CustomAttribute(projectConfig);
            customAttribute.setName(pair.getKey());
            customAttribute.setValue(pair.getValue());
            attributes.add(customAttribute);
        }
        return attributes;
    }

    /**
     * An empty list gives "[No files]", one file gives "[1 file]" and three give "[3 files]".
     */
    private void updateFilesLabel() {
        StringBuilder sb = new StringBuilder();
        List<ReleaseNotesFile> commentFiles = settings.getCommentFiles();
        if (commentFiles.isEmpty()) {
            sb.append("[No files]");
        } else {
            sb.append("[");
            sb.append(commentFiles.size());
            sb.append(" file");
            if (commentFiles.size() > 1) sb.append("s");
            sb.append("]");
        }
        filesLabel.setText(sb.toString());
    }

    /**
     * An empty list gives "[No attributes]", one gives "[1 attribute]" and two give "[2
     * attributes]".
     */
    private void updateAttributesLabel() {
        StringBuilder sb = new StringBuilder();
        List<CustomAttribute> attributes = settings.getCustomAttributes();
        if (attributes.isEmpty()) {
            sb.append("[No attributes]");
        } else {
            sb.append("[");
            sb.append(attributes.size());
            sb.append(" attribute");
            if (attributes.size() > 1) sb.append("s");
            sb.append("]");
        }
        attributesLabel.setText(sb.toString());
    }

    /**
     * Undo and redo each replace the whole comment list and refresh the label. apply writes to
     * whichever settings object the panel holds at that moment.
     */
    private class FilesWithCommentsChange extends ConfigUndoableEdit {
        private final List<ReleaseNotesFile> before;
        private final List<ReleaseNotesFile> after;

        public FilesWithCommentsChange(List<ReleaseNotesFile> before, List<ReleaseNotesFile> after) {
            super("Changed files with comments for auto-update", ViewActivator.forViewSelectorItem(AutoUpdateOptionsPanel.this.editor, AutoUpdateOptionsPanel.this.undoManager), filesEditButton, AutoUpdateOptionsPanel.this.undoManager);
            this.before = before;
            this.after = after;
        }

        @Override
        protected void undoChange() {
            apply(before);
        }

        @Override
        protected void redoChange() {
            apply(after);
        }

        private void apply(List<ReleaseNotesFile> files) {
            settings.setCommentFiles(files);
            updateFilesLabel();
        }
    }

    /**
     * Mirrors FilesWithCommentsChange for custom attributes: the whole list is swapped and the
     * attributes label refreshed.
     */
    private class AdditionalAttributesChange extends ConfigUndoableEdit {
        private final List<CustomAttribute> before;
        private final List<CustomAttribute> after;

        public AdditionalAttributesChange(List<CustomAttribute> before, List<CustomAttribute> after) {
            super("Changed additional attributes for auto-update", ViewActivator.forViewSelectorItem(AutoUpdateOptionsPanel.this.editor, AutoUpdateOptionsPanel.this.undoManager), attributesEditButton, AutoUpdateOptionsPanel.this.undoManager);
            this.before = before;
            this.after = after;
        }

        @Override
        protected void undoChange() {
            apply(before);
        }

        @Override
        protected void redoChange() {
            apply(after);
        }

        private void apply(List<CustomAttribute> attributes) {
            settings.setCustomAttributes(attributes);
            updateAttributesLabel();
        }
    }
}
