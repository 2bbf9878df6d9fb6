/*
 * Edits the table of additional languages, where each row is a LanguageTableEntry wrapping a
 * Language setting. Adding goes through a LanguageSelectionDialog filtered to leave out the
 * principal language and every language already listed. Each pick becomes a row inserted in name
 * order, is recorded for undo, reported to the parent step through modified and written back
 * through saveElements. Columns whose editor context is I18N_FILE_CONTEXT get I18n cell editors
 * and renderers, and the editors share one file chooser.
 */
package com.install4j.searchsequence.language;

import com.welneria.internal.gui.ValidatingComponent;
import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.install4j.b.b.classpath.Language;
import com.install4j.config.component.LanguageSettings;
import com.install4j.editor.binding.BoundSelectorTable;
import com.install4j.editor.binding.ViewActivator;
import com.install4j.editor.binding.ViewActivatorProvider;
import com.install4j.dsl.annotations.LanguageRegistry;
import com.install4j.gui.ProjectContext;
import com.install4j.ide.gui.components.I18nCellEditor;
import com.install4j.ide.gui.components.I18nCellRenderer;
import com.install4j.ide.gui.components.TextSource;
import com.install4j.searchsequence2.LanguagesStep;
import com.jidesoft.grid.EditorContext;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class LanguageSelector extends BoundSelectorTable<LanguageTableEntry> implements ValidatingComponent.Validator {
    /**
     * isI18nColumn compares a column's editor context to this marker when choosing the I18n editor
     * and renderer.
     */
    public static final EditorContext I18N_FILE_CONTEXT = new EditorContext("i18nFile");

    /**
     * Read by getFrame, modified and activatorProvider, so it must be set before anything calls
     * them.
     */
    private LanguagesStep parentEditor;
    /**
     * Created on the first add and reused afterwards.
     */
    private LanguageSelectionDialog languageDialog;
    private ResourceBundleFileChooser fileChooser;

    public LanguageSelector(LanguagesStep parentEditor) {
        super(null, parentEditor.getFrame());
        this.parentEditor = parentEditor;
        // Called explicitly once parentEditor is stored, since setup code reaches the frame
        // through parentEditor.
        initSelector();
    }

    @Override
    public ViewActivatorProvider activatorProvider() {
        return ViewActivator.providerForViewSelectorItem(parentEditor, getFrame());
    }

    @Override
    public ColumnSpecProvider[] getColumnSpecsProviders() {
        return LanguageColumn.values();
    }

    @Override
    public boolean validate(ValidatingComponent comp, String type, Object label) {
        // Accepts every value; this selector adds no checks of its own.
        return true;
    }

    public boolean hasNoRows() {
        return getTableModel().getRowCount() == 0;
    }

    @Override
    public void modified() {
        // Forwards to the parent step, so each change made in this table marks that step as
        // modified.
        parentEditor.modified();
    }

    @Override
    public String getItemName(boolean plural) {
        return plural ? "languages" : "language";
    }

    @Override
    protected boolean isAutoInitSelector() {
        return false;
    }

    @Override
    protected boolean isReorderSupported() {
        return false;
    }

    @Override
    protected void setupControls() {
        super.setupControls();

        // getCellEditor passes this one chooser to every I18n cell editor it builds.
        fileChooser = new ResourceBundleFileChooser(getFrame());
    }

    @Override
    protected void setupEventHandlers() {
        super.setupEventHandlers();

        // keep the localization file column selected
        getTable().getColumnModel().getSelectionModel().addListSelectionListener(e -> {
            if (getTable().getSelectedColumn() != 1) {
                getTable().getColumnModel().getSelectionModel().setSelectionInterval(1, 1);
            }
        });
    }

    @Override
    protected TableCellEditor getCellEditor(ColumnSpec columnSpec) {
        if (isI18nColumn(columnSpec)) {
            ProjectContext frame = getFrame();
            // The frame is passed twice, and parentEditor is passed along as well, matching the
            // I18nCellEditor constructor.
            return new I18nCellEditor(createEditorTextField(), this, getTable(), frame, fileChooser, frame, parentEditor, TextSource.Kind.I18N);
        } else {
            return super.getCellEditor(columnSpec);
        }
    }

    @Override
    protected TableCellRenderer getCellRenderer(ColumnSpec columnSpec) {
        if (isI18nColumn(columnSpec)) {
            return new I18nCellRenderer(getFrame());
        } else {
            return super.getCellRenderer(columnSpec);
        }
    }

    private boolean isI18nColumn(ColumnSpec columnSpec) {
        // Both parts must hold: a String-typed column whose editor context equals
        // I18N_FILE_CONTEXT.
        return columnSpec.getType() == String.class && I18N_FILE_CONTEXT.equals(columnSpec.getEditorContext());
    }

    @Override
    public void doAdd() {
        if (languageDialog == null) {
            languageDialog = new LanguageSelectionDialog(getFrame());
        }

        // The principal language is put on the used list, so it can never be offered as an
        // additional language.
        List<LanguageRegistry.Language> used = new ArrayList<>(getTable().getRowCount());
        used.add(parentEditor.getPrincipalLanguage());

        for (LanguageTableEntry entry : getRows()) {
            used.add(entry.getLanguage().resolveLanguage());
        }
        languageDialog.filterAvailable(used);

        languageDialog.setVisible(true);
        // Each chosen language becomes its own row with an empty localization file. Each add is
        // recorded for undo separately and is followed by modified and saveElements.
        if (!languageDialog.isCanceled()) {
            for (LanguageRegistry.Language language : languageDialog.getSelectedItems()) {
                LanguageTableEntry entry = addLanguage(language, "");
                getUndoRecorder().recordAdd(entry);
                modified();
                saveElements();
            }
        }
    }

    /**
     * Builds a fresh Language setting for the project from the registry id, then inserts its row
     * at the place findInsertIndex picks by name.
     */
    public LanguageTableEntry addLanguage(LanguageRegistry.Language language, String localizationFile) {
        Language languageSetting = new Language(getFrame().getProject(), language.getId());
        languageSetting.setLocalizationFile(localizationFile);
        LanguageTableEntry res = new LanguageTableEntry(languageSetting, this);
        addRow(res, findInsertIndex(languageSetting));
        return res;
    }

    @Override
    protected void rowsRemoved(List rowIndices) {
        // Writes the rows back after any removal so the settings match the table.
        super.rowsRemoved(rowIndices);
        saveElements();
    }

    /**
     * Scans the rows in order and returns the index of the first row whose resolved name compares
     * greater, using case-sensitive String order. With rows English and German, French beats
     * English but loses to German, so previousIndex gives 1. Equal names land after existing ones,
     * and with no greater name the row goes at the end.
     */
    private int findInsertIndex(Language language) {
        List elements = getRows();
        for (ListIterator iterator = elements.listIterator(); iterator.hasNext(); ) {
            LanguageTableEntry entry = (LanguageTableEntry) iterator.next();
            Language el = entry.getLanguage();
            LanguageRegistry.Language resolvedLanguage = el.resolveLanguage();
            if (resolvedLanguage.getName().compareTo(language.resolveLanguage().getName()) > 0) {
                return iterator.previousIndex();
            }
        }
        return elements.size();
    }

    /**
     * Rebuilds every row from the language list that createDefaultLanguages returns. skipUpdateUI
     * lets callers skip the table's updateUI call.
     */
    public void loadElements(boolean skipUpdateUI) {
        List<Language> languageList = getLanguageConfig().createDefaultLanguages();
        List<LanguageTableEntry> res = new ArrayList<>();
        for (Language l : languageList) {
            res.add(new LanguageTableEntry(l, this));
        }
        setRows(res);
        if (!skipUpdateUI) {
            getTable().updateUI();
        }
    }

    public void saveElements() {
        // Ends any cell edit still in progress before the rows are read.
        stopCellEditing();
        List elements = getRows();
        // The list from createDefaultLanguages is cleared and refilled with each row's Language,
        // in table order.
        List<Language> res = getLanguageConfig().createDefaultLanguages();
        res.clear();
        for (Object element : elements) {
            LanguageTableEntry languageTableEntry = (LanguageTableEntry) element;
            res.add(languageTableEntry.getLanguage());
        }
    }

    private LanguageSettings getLanguageConfig() {
        ProjectContext frame = getFrame();
        return frame.getProject().getTemplates().getLanguageSettings();
    }

    private ProjectContext getFrame() {
        return parentEditor.getFrame();
    }

    @Nls
    @NotNull
    public String describeAdded(LanguageTableEntry element) {
        return "Added additional language";
    }

    @Override
    @Nls
    @NotNull
    public String getUndoRemovedText(int i, List removedElements) {
        // Counts above one get the plural text with the number, so 3 gives "Removed 3 additional
        // languages"; anything else gets the singular.
        return i > 1 ? "Removed " + i + " additional languages" : "Removed additional language";
    }

    @Override
    @Nls
    @NotNull
    public String getUndoMovedUpText(int i, List movedElements) {
        return i > 1 ? "Moved up " + i + " additional languages" : "Moved up additional language";
    }

    @Override
    @Nls
    @NotNull
    public String getUndoMovedDownText(int i, List movedElements) {
        return i > 1 ? "Moved down " + i + " additional languages" : "Moved down additional language";
    }

    @Nls
    @NotNull
    public String describeEdited(LanguageTableEntry element) {
        return "Edited additional language";
    }

    @Override
    @Nls
    @NotNull
    public String getUndoCellEditText(ColumnSpecProvider column) {
        // Passes null because the text does not depend on the element.
        return describeEdited(null);
    }

    @Override
    @Nls
    @NotNull
    public String getUndoAddedText(LanguageTableEntry element) {
        return describeAdded((LanguageTableEntry) element);
    }
}
