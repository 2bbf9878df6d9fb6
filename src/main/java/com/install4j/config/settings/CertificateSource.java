/*
 * Enumerates the two ways a signing certificate can be obtained, each carrying a UI label, the
 * value stored in XML and a description of what the certificate input must hold. toString yields
 * the label for display, getXMLValue gives the persisted value, and getXMLEnums hands every
 * constant to the XML layer through getAllValues.
 */
package com.install4j.config.settings;

import com.welneria.internal.util.XMLEnum;
import com.welneria.xsdgen.api.XsdDoc;

public enum CertificateSource implements XMLEnum {
    @XsdDoc("Look up the certificate inside the keystore by alias.") STORE("Use certificate and private key from store", "store", "Code signing certificate with maximum validity"),
    @XsdDoc("Use a separate certificate file alongside the private key.") FILE("Use certificate from file, only private key from store", "file", "Private key matching certificate");

    private final String displayName;
    private final String xmlValue;
    /**
     * Text that describes the certificate input for this choice, read through
     * getCertificateDescription.
     */
    private final String certificateDescription;

    CertificateSource(String displayName, String xmlValue, String certificateDescription) {
        this.displayName = displayName;
        this.xmlValue = xmlValue;
        this.certificateDescription = certificateDescription;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    public CertificateSource[] getAllValues() {
        return CertificateSource.values();
    }

    @Override
    public String toString() {
        return displayName;
    }

    public String getCertificateDescription() {
        return certificateDescription;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getAllValues();
    }
}
