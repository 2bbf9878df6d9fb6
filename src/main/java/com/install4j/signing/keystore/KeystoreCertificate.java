/*
 * Holds display values for one certificate of a key store or token. They are either taken from an
 * X509Certificate by of or given directly to the constructor. The constructor stores its arguments
 * as given without checks, so any field may be null when it is built that way.
 */
package com.install4j.signing.keystore;

import com.install4j.codesigning.KeyStoreCertificateChain;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A certificate listed from a key store: issuer and subject common names, hex serial, alias and
 * validity period.
 */
public class KeystoreCertificate {
    private final String issuer;
    private final String subject;
    private final String serial;
    private final String label;
    private final Date notBefore;
    private final Date notAfter;

    public KeystoreCertificate(String issuer, String subject, String serial, String label, Date notBefore, Date notAfter) {
        this.issuer = issuer;
        this.subject = subject;
        this.serial = serial;
        this.label = label;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }

    /**
     * The entry for a certificate stored under the label.
     */
    public static KeystoreCertificate of(X509Certificate certificate, String label) {
        return new KeystoreCertificate(KeyStoreCertificateChain.commonName(certificate.getIssuerX500Principal().getName()),
                KeyStoreCertificateChain.commonName(certificate.getSubjectX500Principal().getName()),
                certificate.getSerialNumber().toString(16), label, certificate.getNotBefore(), certificate.getNotAfter());
    }

    public String getIssuer() {
        return issuer;
    }

    public String getSubject() {
        return subject;
    }

    public String getSerial() {
        return serial;
    }

    public String getLabel() {
        return label;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    /**
     * Only a certificate with a label can be selected by its label.
     */
    public boolean isSelectable() {
        // A null label and an empty label both count as missing.
        return label != null && !label.isEmpty();
    }
}
