/*
 * Table of files for the additional languages, with one row per project default language other
 * than the principal one; rows cannot be added, removed or reordered. loadFiles builds the rows
 * from a language-id map, and getFiles turns the rows back into a new map that holds only the
 * languages with a file. The localized file column gets its editor from the owning dialog's
 * createFileEditor and is drawn by an I18nCellRenderer, and column selection is pinned to that
 * column.
 */
package com.install4j.c.d.e.j.localizedfile;

import com.welneria.internal.gui.ValidatingComponent;
import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.api.beans.ExternalFile;
import com.install4j.b.b.classpath.Language;
import com.install4j.gui.ProjectContext;
import com.install4j.ide.gui.components.I18nCellRenderer;
import com.jidesoft.grid.EditorContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class LocalizedFileSelector extends TableSelector<LocalizedFileRow> implements ValidatingComponent.Validator {


    /**
     * Shared marker that LocalizedFileColumn puts on its file column and that
     * isLocalizedFileColumn checks for.
     */
    public static final EditorContext LOCALIZED_FILE_EDITOR_CONTEXT = new EditorContext("localizedFile");

    private LocalizedExternalFileEditDialog context;

    public LocalizedFileSelector(LocalizedExternalFileEditDialog context) {
        // Automatic initialization is turned off, so initSelector runs here, after context is set,
        // because the editor and renderer lookups read context.
        super(null);
        this.context = context;
        initSelector();
    }

    @Override
    public ColumnSpecProvider[] getColumnSpecsProviders() {
        return LocalizedFileColumn.values();
    }

    public boolean validate(ValidatingComponent field, String name, Object value) {
        // Every value is accepted.
        return true;
    }

    protected boolean isAutoInitSelector() {
        return false;
    }

    protected boolean isAddButtons() {
        return false;
    }

    protected boolean isAddSupported() {
        return false;
    }

    protected boolean isRemoveSupported() {
        return false;
    }

    protected boolean isReorderSupported() {
        return false;
    }

    protected void setupEventHandlers() {
        super.setupEventHandlers();
        // keep the localized file column selected
        getTable().getColumnModel().getSelectionModel().addListSelectionListener(e -> {
            // Index 1 is LOCALIZED_FILE in enum order; whenever another column becomes selected,
            // the selection moves back to it.
            if (getTable().getSelectedColumn() != 1) {
                getTable().getColumnModel().getSelectionModel().setSelectionInterval(1, 1);
            }
        });
    }

    @Override
    protected TableCellEditor getCellEditor(ColumnSpec column) {
        if (isLocalizedFileColumn(column)) {
            // The dialog builds the same kind of editor as its principal field, attached here to
            // this table with a new editor text field.
            return context.createFileEditor(this, getTable(), createEditorTextField());
        }
        return super.getCellEditor(column);
    }

    @Override
    protected TableCellRenderer getCellRenderer(ColumnSpec column) {
        if (isLocalizedFileColumn(column)) {
            return new I18nCellRenderer(getDialogFrame());
        }
        return super.getCellRenderer(column);
    }

    private boolean isLocalizedFileColumn(ColumnSpec column) {
        // Both the String type and the shared editor context must match, so another String column
        // does not get the file editor.
        return column.getType() == String.class && LOCALIZED_FILE_EDITOR_CONTEXT.equals(column.getEditorContext());
    }

    public void loadFiles(Map<String, ExternalFile> languageIdToDirs) {
        List<Language> languages = getDialogFrame().getProject().getTemplates().getLanguageSettings().createDefaultLanguages();
        List<LocalizedFileRow> elements = new ArrayList<>();
        String principalLanguageId = context.getLanguageId();
        for (Language language : languages){
            // The principal language is skipped because the dialog edits it in its own field. A
            // language with no entry in the map gets a row with a null file.
            if (!language.getLanguageId().equals(principalLanguageId)) {
                LocalizedFileRow row = new LocalizedFileRow(language, languageIdToDirs.get(language.getLanguageId()), this);
                elements.add(row);
            }
        }
        setRows(elements);
    }

    public Map<String, ExternalFile> getFiles() {
        // Any open cell edit is stopped before the rows are read.
        stopCellEditing();
        List<LocalizedFileRow> elements = getRows();
        Map<String, ExternalFile> languageIdToFiles = new HashMap<>(elements.size());
        for (LocalizedFileRow element : elements) {
            ExternalFile dir = element.getExternalFile();
            // Rows without a file are left out. With three non-principal languages and one file
            // set, for example, the map has one entry.
            if (dir != null) {
                languageIdToFiles.put(element.getLanguage().getLanguageId(), dir);
            }
        }
        return languageIdToFiles;
    }

    private ProjectContext getDialogFrame() {
        return context.getFrame();
    }
}
