/*
 * Maps each LanguageColumn to the wrapped Language, and the generic getValueAt and setValueAt
 * calls cast their enum to LanguageColumn and dispatch here. Only the localization file column can
 * be written. Refresh equivalence and hashCode both depend only on the wrapped language.
 */
package com.install4j.searchsequence.language;

import com.welneria.internal.gui.selector.table.TableRow;
import com.install4j.b.b.classpath.Language;

import java.util.Objects;

/**
 * One table row wrapping a Language. Edits go straight into the setting and are recorded
 * for undo.
 */
public class LanguageTableEntry extends TableRow {
    private Language language;
    private LanguageSelector editor;

    public LanguageTableEntry(Language language, LanguageSelector editor) {
        this.language = language;
        this.editor = editor;
    }

    public Language getLanguage() {
        return language;
    }

    protected Object getColumnValue(LanguageColumn column) {
        return switch (column) {
            // Yields a registry Language, the type LanguageTableCellRenderer knows how to draw.
            case LANGUAGE_NAME -> language.resolveLanguage();
            case CUSTOM_LOCALIZATION_FILE -> language.getLocalizationFile(false);
        };
    }

    protected void setColumnValue(Object aValue, LanguageColumn column) {
        switch (column) {
            case CUSTOM_LOCALIZATION_FILE -> {
                String oldValue = language.getLocalizationFile(false);
                String newValue = (String) aValue;
                // If the text is unchanged, no undo step is recorded and the editor is not marked
                // modified. Otherwise the setting is updated before old and new values go to the
                // undo recorder.
                if (!oldValue.equals(newValue)) {
                    language.setLocalizationFile(newValue);
                    editor.getUndoRecorder().recordCellEdit(this, LanguageColumn.CUSTOM_LOCALIZATION_FILE, oldValue, newValue);
                    editor.modified();
                }
            }
            // Writing any other column, such as LANGUAGE_NAME, throws with the column's name.
            default -> throw new RuntimeException(column.toString());
        }
    }


    @Override
    protected Class<LanguageColumn> getColumnClass() {
        return LanguageColumn.class;
    }

    @Override
    public boolean isEquivalentForRefresh(TableRow o) {
        // Assumes the other row is a LanguageTableEntry and compares the wrapped languages
        // null-safely.
        return Objects.equals(language, ((LanguageTableEntry) o).language);
    }

    @Override
    public int hashCode() {
        // Hashes the wrapped language, with 0 when it is null.
        return language != null ? language.hashCode() : 0;
    }

    @Override
    protected void setValueAt(Object aValue, Enum column) {
        setColumnValue(aValue, (LanguageColumn) column);
    }

    @Override
    protected Object getValueAt(Enum column) {
        return getColumnValue((LanguageColumn) column);
    }
}
