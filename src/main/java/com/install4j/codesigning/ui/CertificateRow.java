/*
 * Adapts keystore certificates to the shared table-row type. wrapAll builds one row per
 * certificate in list order. The table fetches cells through getValueAt, which casts the column to
 * CertificateColumn and maps each constant to the matching certificate getter.
 */
package com.install4j.codesigning.ui;

import com.welneria.internal.gui.selector.table.TableRow;
import com.install4j.signing.keystore.KeystoreCertificate;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Table row over one KeystoreCertificate; column values are read from the entry on every call.
 */
public class CertificateRow extends TableRow {
    private KeystoreCertificate certificate;

    public static List<CertificateRow> wrapAll(List<KeystoreCertificate> entries) {
        return entries.stream().map(CertificateRow::new).collect(Collectors.toList());
    }

    public CertificateRow(KeystoreCertificate certificate) {
        this.certificate = certificate;
    }

    public KeystoreCertificate getCertificate() {
        return certificate;
    }

    protected Object columnValue(CertificateColumn column) {
        // The switch names every constant and has no default, so adding a constant to
        // CertificateColumn without a case here fails to compile.
        return switch (column) {
            case LABEL -> certificate.getLabel();
            case SUBJECT -> certificate.getSubject();
            case ISSUER -> certificate.getIssuer();
            case NOT_BEFORE -> certificate.getNotBefore();
            case NOT_AFTER -> certificate.getNotAfter();
            case SERIAL -> certificate.getSerial();
        };
    }

    @Override
    protected Class<CertificateColumn> getColumnClass() {
        return CertificateColumn.class;
    }

    @Override
    protected Object getValueAt(Enum column) {
        // Passing a constant of any other enum throws ClassCastException.
        return columnValue((CertificateColumn) column);
    }
}
