/*
 * Defines the six columns of the certificate selection table, each holding a prebuilt ColumnSpec
 * with its header, width and value class. The two validity-date columns share one setup that fixes
 * their width and renders Date values as year-month-day text through the nested renderer. toString
 * returns the header name, so a constant shows its header wherever it is printed.
 */
package com.install4j.codesigning.ui;

import com.welneria.internal.gui.renderers.StyledTableCellRenderer;
import com.welneria.internal.gui.selector.table.ColumnSpec;
import com.welneria.internal.gui.selector.table.ColumnSpecProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTable;

public enum CertificateColumn implements ColumnSpecProvider {

    LABEL(new ColumnSpec().name("Label").width(150).columnClass(String.class)),
    SUBJECT(new ColumnSpec().name("Subject").width(200).columnClass(String.class)),
    ISSUER(new ColumnSpec().name("Issuer").width(200).columnClass(String.class)),
    NOT_BEFORE(configureDateColumn(new ColumnSpec().name("Not Before"))),
    NOT_AFTER(configureDateColumn(new ColumnSpec().name("Not After"))),
    SERIAL(new ColumnSpec().name("Serial").width(200).columnClass(String.class));

    private final ColumnSpec spec;

    private CertificateColumn(ColumnSpec spec) {
        this.spec = spec;
    }

    @Override
    public ColumnSpec getColumnSpec() {
        return spec;
    }

    @Override
    public String toString() {
        return spec.getName();
    }

    /**
     * Changes the passed spec in place and returns the same instance, so it can be used inline in
     * the constant arguments. Width and maxWidth are both 120, which keeps these columns at that
     * width.
     */
    private static ColumnSpec configureDateColumn(ColumnSpec column) {
        column.width(120).maxWidth(120).columnClass(Date.class).rendererClass(DateRenderer.class);
        return column;
    }


    public static class DateRenderer extends StyledTableCellRenderer {
        private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Non-Date values, including null, pass through unchanged. A Date becomes a string in
            // the form yyyy-MM-dd before it is handed to the styled label.
            if (value instanceof Date) value = dateFormat.format((Date) value);
            // the focus state is never passed on
            super.customizeStyledLabel(table, value, isSelected, false, row, column);
        }
    }
}
