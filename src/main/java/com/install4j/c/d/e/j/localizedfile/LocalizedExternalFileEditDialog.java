/*
 * Dialog for editing a mapping from language id to external file. The principal language, taken
 * from the project's language settings, is edited in a single file field, and every other default
 * language is a row in a LocalizedFileSelector table. refresh loads both from getFiles, which
 * reads either a map passed to setFiles or the value of the current property. collectFiles merges
 * the field and the table back together, and doOk writes the result into that same map only when
 * it differs. The file editors for the field and for the table cells both come from
 * createFileEditor, chosen by content type.
 */
package com.install4j.c.d.e.j.localizedfile;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.gui.text.VariableTextField;
import com.welneria.internal.util.ModificationListener;
import com.install4j.GuiSupport;
import com.install4j.api.beaninfo.FileContentType;
import com.install4j.api.beans.ExternalFile;
import com.install4j.api.beans.LocalizedExternalFile;
import com.install4j.variables.ComponentFactory;
import com.install4j.dsl.annotations.LanguageRegistry;
import com.install4j.ide.gui.components.DialogOwner;
import com.install4j.c.d.b.FileChooserCallback;
import com.install4j.ide.gui.components.FileEditor;
import com.install4j.ide.gui.components.I18nCellEditor;
import com.install4j.ide.gui.components.TextSource;
import com.install4j.ide.gui.config.editors.BaseEditDialog;
import com.install4j.ide.gui.config.editors.FileEditorHelper;
import com.install4j.ide.gui.config.editors.PropertyChangeHandler;
import com.jidesoft.grid.Property;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class LocalizedExternalFileEditDialog extends BaseEditDialog implements PropertyChangeHandler {

    private final static int FRAME_WIDTH = 600;
    private final static int FRAME_HEIGHT = 400;

    /**
     * Component name given to the principal language's text field.
     */
    public static final String TEXT_FIELD_NAME = "textField";

    private JLabel principalLabel;
    private FileEditor fileEditor;
    private LocalizedFileSelector additionalSelector;
    private FileContentType contentType;
    private ComponentFactory settings;
    private ModificationListener modificationListener;
    /**
     * When non-null, this map replaces the property value as both the source and the target of the
     * edited files; it is set through setFiles.
     */
    private Map<String, ExternalFile> overriddenFiles;
    /**
     * Null means setupControls creates a FileEditorHelper bound to this dialog.
     */
    private FileChooserCallback fileBrowser;
    /**
     * True only after OK has written a differing map; refresh resets it to false.
     */
    private boolean changed;

    public LocalizedExternalFileEditDialog(DialogOwner owner, ComponentFactory settings, ModificationListener modificationListener,
                                           FileContentType fileContentType, FileChooserCallback fileBrowser) {
        super(findOwnerWindow(owner), owner);
        // The fields are set before init(owner) runs, so the code that init reaches sees them.
        initialize(fileContentType, owner, settings, modificationListener, fileBrowser);
    }

    private void initialize(FileContentType fileContentType, DialogOwner owner, ComponentFactory settings,
                            ModificationListener modificationListener, FileChooserCallback fileBrowser) {
        this.contentType = fileContentType;
        this.settings = settings;
        this.modificationListener = modificationListener;
        this.fileBrowser = fileBrowser;

        init(owner);
    }

    public boolean isChanged() {
        return changed;
    }

    @Override
    protected String getDialogName() {
        return "LocalizedExternalFileEditDialog";
    }

    @Override
    protected boolean isHelpVisible() {
        return false;
    }

    @Override
    protected String getTitleText() {
        return "Edit";
    }

    @Override
    protected void setupControls() {
        super.setupControls();
        if (fileBrowser == null) {
            // The helper is bound to this dialog here and receives the current property later,
            // through onPropertyChanged.
            fileBrowser = new FileEditorHelper(getFrame(), this);
        }
        principalLabel = new JLabel();
        additionalSelector = new LocalizedFileSelector(this);
        VariableTextField field = new VariableTextField();
        field.setName(TEXT_FIELD_NAME);
        // A null table marks this as the standalone principal field; the selector passes its own
        // table when it needs a cell editor.
        fileEditor = createFileEditor(additionalSelector, null, field);
    }

    public FileEditor createFileEditor(LocalizedFileSelector additionalSelector, JTable table, JTextField field) {
        // Set on every text field passed in, which covers both the principal field and each cell
        // editor field.
        field.putClientProperty("showInstallerRuntimeVariables", Boolean.TRUE);
        // TEXT and HTML get an I18nCellEditor of the matching kind; any other content type,
        // including null, gets a plain FileEditor.
        if (contentType == FileContentType.TEXT) {
            return new I18nCellEditor(field, additionalSelector, table, settings, fileBrowser,
                    getFrame(), this, TextSource.Kind.TEXT);
        } else if (contentType == FileContentType.HTML) {
            return new I18nCellEditor(field, additionalSelector, table, settings, fileBrowser,
                    getFrame(), this, TextSource.Kind.HTML);
        } else {
            return new FileEditor(field, additionalSelector, table, settings, fileBrowser, null);
        }
    }

    @Override
    protected JComponent createCenterPanel() {
        // A single column fills the width, and the second row, the additional-languages panel,
        // takes any extra height.
        JPanel mainPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[][grow, fill]"));
        mainPanel.add(createPrincipalPanel());
        mainPanel.add(createAdditionalPanel());
        return mainPanel;
    }

    private JPanel createPrincipalPanel() {
        JPanel panel = GuiUtil.createTitledPanel("Principal Language");
        // The label sits in a natural-width column and the file editor in a growing one.
        panel.setLayout(new MigLayout("insets 0", "[][grow]"));
        panel.add(principalLabel);
        panel.add(fileEditor.getComponent(), "growx");
        return panel;
    }

    private JPanel createAdditionalPanel() {
        JPanel panel = GuiUtil.createTitledPanel("Additional Languages");
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[grow][]"));
        panel.add(additionalSelector, "grow");
        panel.add(GuiUtil.decorateHint(new MultilineLabel("Additional languages are defined on the \"General Settings->Languages\" step")), "growx");
        return panel;
    }

    @Override
    protected int getFrameWidth() {
        return FRAME_WIDTH;
    }

    @Override
    protected int getFrameHeight() {
        return FRAME_HEIGHT;
    }

    public Map<String, ExternalFile> getFiles() {
        // The overriding map takes precedence. Otherwise the property value must be a
        // LocalizedExternalFile, and the map its getter returns is used.
        if (overriddenFiles != null) {
            return overriddenFiles;
        } else {
            LocalizedExternalFile localized = (LocalizedExternalFile) getProperty().getValue();
            return localized.getLanguageIdToExternalFile();
        }
    }

    public String getLanguageId() {
        // Read fresh on each call from the project's language settings, so it follows any change
        // to the principal language.
        return getFrame().getProject().getTemplates().getLanguageSettings().getLanguages().getLanguageId();
    }

    @Override
    public void onPropertyChanged(Property property) {
        // Reloads the fields for the new property and, when a FileEditorHelper is the browser in
        // use, hands the property to it as well.
        super.onPropertyChanged(property);
        refresh();
        if (fileBrowser instanceof FileEditorHelper) {
            ((FileEditorHelper) fileBrowser).setProperty(property);
        }
    }

    public void setFiles(Map<String, ExternalFile> files) {
        // Passing null switches back to reading the property value.
        overriddenFiles = files;
        refresh();
    }

    private void refresh() {
        Map<String, ExternalFile> map = getFiles();
        String principalLanguageId = getLanguageId();

        LanguageRegistry.Language language = LanguageRegistry.getInstance().getLanguage(principalLanguageId);
        // Shows the principal language's registry name followed by a colon.
        principalLabel.setText(language.getName() + ":");
        ExternalFile principalFile = map.get(principalLanguageId);
        // A principal language without a file shows an empty field.
        fileEditor.getTextField().setText(principalFile == null ? "" : principalFile.getPath());

        additionalSelector.loadFiles(map);

        // Freshly loaded content counts as unchanged.
        changed = false;
    }

    @Override
    protected void doOk() {
        Map<String, ExternalFile> oldFiles = getFiles();
        Map<String, ExternalFile> newFiles = collectFiles();
        // Map equality compares ids and files, so a different entry order does not count as a
        // change.
        if (!oldFiles.equals(newFiles)) {
            // The map is cleared and refilled rather than replaced, so the map getFiles returned,
            // whether the setFiles map or the property's, holds the new entries.
            oldFiles.clear();
            oldFiles.putAll(newFiles);
            if (modificationListener != null) {
                modificationListener.modified();
            }
            changed = true;
        }
        super.doOk();
    }

    @Override
    protected void doCancel() {
        Map<String, ExternalFile> oldFiles = getFiles();
        Map<String, ExternalFile> newFiles = collectFiles();
        // Asks only when the collected files differ from the stored ones; declining keeps the
        // dialog open.
        if (!oldFiles.equals(newFiles) && !GuiSupport.confirmDiscardChanges()) {
            return;
        }
        super.doCancel();
    }

    private Map<String, ExternalFile> collectFiles() {
        // Starts from the selector's new map of additional-language files and adds the principal
        // entry. For example, "  readme.txt " becomes ExternalFile("readme.txt") under the
        // principal id, while a blank field adds no principal entry, so OK then drops any earlier
        // principal file.
        Map<String, ExternalFile> files = additionalSelector.getFiles();
        String principalFilePath = fileEditor.getTextField().getText().trim();
        if (!principalFilePath.isEmpty()) {
            files.put(getLanguageId(), new ExternalFile(principalFilePath));
        }
        return files;
    }
}
