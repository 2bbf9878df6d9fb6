/*
 * One table row pairing a language with its optional external file. The table reads and writes
 * cells through getValueAt and setValueAt, which cast to LocalizedFileColumn, and only the file
 * column can be written. A real change to the file is reported to the owning selector through
 * modified().
 */
package com.install4j.c.d.e.j.localizedfile;

import com.welneria.internal.gui.selector.table.TableRow;
import com.install4j.api.beans.ExternalFile;
import com.install4j.b.b.classpath.Language;

public class LocalizedFileRow extends TableRow {

    private Language language;
    private ExternalFile externalFile;
    private LocalizedFileSelector selector;

    public LocalizedFileRow(Language language, ExternalFile externalFile, LocalizedFileSelector selector) {
        this.language = language;
        this.externalFile = externalFile;
        this.selector = selector;
    }

    public Language getLanguage() {
        return language;
    }

    public ExternalFile getExternalFile() {
        return externalFile;
    }

    protected Object getColumnValue(LocalizedFileColumn column) {
        return switch(column) {
            case LANGUAGE_NAME -> language.resolveLanguage();
            // A missing file shows as an empty cell.
            case LOCALIZED_FILE -> externalFile == null ? "" : externalFile.getPath();
        };
    }

    protected void setColumnValue(Object value, LocalizedFileColumn column) {
        switch(column) {
            case LOCALIZED_FILE -> {
                // Cell text is trimmed, and only an actual change calls selector.modified(). For
                // example, " a.txt " over an existing "a.txt" changes nothing, a blank value
                // clears the file, and any other path replaces it.
                String newPath = ((String) value).trim();
                if (newPath.isEmpty()) {
                    if (externalFile != null) {
                        externalFile = null;
                        selector.modified();
                    }
                } else {
                    if (externalFile == null || !newPath.equals(externalFile.getPath())) {
                        externalFile = new ExternalFile(newPath);
                        selector.modified();
                    }
                }
            }
            // The language column is read-only; writing to it throws with the column name.
            default -> throw new RuntimeException(column.toString());
        }
    }

    @Override
    protected Class<LocalizedFileColumn> getColumnClass() {
        return LocalizedFileColumn.class;
    }

    @Override
    protected void setValueAt(Object aValue, Enum column) {
        setColumnValue(aValue, (LocalizedFileColumn) column);
    }

    @Override
    protected Object getValueAt(Enum column) {
        return getColumnValue((LocalizedFileColumn) column);
    }
}
