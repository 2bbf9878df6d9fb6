/*
 * A subclass that only forwards the issuer and serial number to the
 * CertificateLocator.SerialCertificateSource constructor, giving that type a name in this package.
 */
package com.install4j.security.credentials;

import com.install4j.signing.CertificateLocator;

import org.jetbrains.annotations.NotNull;

/**
 * A certificate chosen by issuer and serial number, under the name the code signing step uses.
 */
public class SerialCertificateSource extends CertificateLocator.SerialCertificateSource {
    public SerialCertificateSource(@NotNull String issuer, @NotNull String serial) {
        super(issuer, serial);
    }
}
