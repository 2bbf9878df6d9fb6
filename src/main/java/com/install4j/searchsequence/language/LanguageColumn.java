/*
 * Defines the two columns of the language table, each holding one ColumnSpec built when the enum
 * is initialized and returned unchanged by getColumnSpec. LANGUAGE_NAME draws its cell with
 * LanguageTableCellRenderer and is not marked editable, while CUSTOM_LOCALIZATION_FILE is an
 * editable String column.
 */
package com.install4j.searchsequence.language;

import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;

/**
 * Columns of the language table. LanguageSelector takes values() in declaration order, so
 * CUSTOM_LOCALIZATION_FILE is column 1, which that table keeps selected.
 */
public enum LanguageColumn implements ColumnSpecProvider {

    LANGUAGE_NAME(
            new ColumnSpec()
                    .name("Language")
                    .width(100)
                    .rendererClass(LanguageTableCellRenderer.class)
    ),
    /**
     * LanguageSelector swaps in its i18n editor and renderer only when both the String column
     * class and I18N_FILE_CONTEXT are set here.
     */
    CUSTOM_LOCALIZATION_FILE(
            new ColumnSpec()
                    .name("Custom localization file")
                    .width(400)
                    .columnClass(String.class)
                    .editorContext(LanguageSelector.I18N_FILE_CONTEXT)
                    .editable(true)
                    .withToolTip("The message keys in the custom localization files for additional languages should be the same as in the one for the principal language.<p>" +
                            "If a key is missing, the key from the principal language is used.</p>")
    );

    private final ColumnSpec columnSpec;

    LanguageColumn(ColumnSpec columnSpec) {
        this.columnSpec = columnSpec;
    }

    @Override
    public ColumnSpec getColumnSpec() {
        return columnSpec;
    }
}
