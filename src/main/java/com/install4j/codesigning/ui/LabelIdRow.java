/*
 * Wraps token certificates as table rows. wrapAll keeps list order, and getValueAt casts the
 * column to LabelIdColumn and reads the entry on each call.
 */
package com.install4j.codesigning.ui;

import com.welneria.internal.gui.selector.table.TableRow;
import com.install4j.signing.hardware.token.TokenCertificate;

import java.util.List;
import java.util.stream.Collectors;

public class LabelIdRow extends TableRow {
    private TokenCertificate entry;

    public static List<LabelIdRow> wrapAll(List<TokenCertificate> entries) {
        return entries.stream().map(LabelIdRow::new).collect(Collectors.toList());
    }

    public LabelIdRow(TokenCertificate entry) {
        this.entry = entry;
    }

    public TokenCertificate getEntry() {
        return entry;
    }

    protected Object columnValue(LabelIdColumn column) {
        return switch (column) {
            // The ID column shows the entry's serial. The switch lists both constants with no
            // default, so a new constant needs a case here to compile.
            case ID -> entry.getSerial();
            case LABEL -> entry.getLabel();
        };
    }

    @Override
    protected Class<LabelIdColumn> getColumnClass() {
        return LabelIdColumn.class;
    }

    @Override
    protected Object getValueAt(Enum column) {
        return columnValue((LabelIdColumn) column);
    }
}
