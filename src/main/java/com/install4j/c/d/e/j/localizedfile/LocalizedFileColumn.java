/*
 * Declares the two columns of the additional-languages table. The first is a read-only language
 * name drawn by a language renderer; the second is an editable String path whose editor context
 * LocalizedFileSelector uses to supply its own editor and renderer.
 */
package com.install4j.c.d.e.j.localizedfile;

import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;
import com.install4j.searchsequence.language.LanguageTableCellRenderer;

public enum LocalizedFileColumn implements ColumnSpecProvider {

    LANGUAGE_NAME(new ColumnSpec()
            .name("Language")
            .width(100)
            .rendererClass(LanguageTableCellRenderer.class)),

    /**
     * Must stay the second constant, because the selector keeps column index 1 selected.
     */
    LOCALIZED_FILE(new ColumnSpec()
            .name("Localized file")
            .width(400)
            .columnClass(String.class)
            .editorContext(LocalizedFileSelector.LOCALIZED_FILE_EDITOR_CONTEXT)
            .editable(true));

    private final ColumnSpec columnSpec;

    private LocalizedFileColumn(ColumnSpec columnSpec) {
        this.columnSpec = columnSpec;
    }

    @Override
    public ColumnSpec getColumnSpec() {
        return columnSpec;
    }
}
