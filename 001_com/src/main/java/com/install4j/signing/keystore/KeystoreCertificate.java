package com.install4j.signing.keystore;

/**
 * A certificate listed from a key store: issuer and subject common names, hex serial and alias.
 */
public class KeystoreCertificate {
    private final String issuer;
    private final String subject;
    private final String serial;
    private final String label;

    public KeystoreCertificate(String issuer, String subject, String serial, String label) {
        this.issuer = issuer;
        this.subject = subject;
        this.serial = serial;
        this.label = label;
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
}
