/*
 * Loads every X.509 certificate from one file through CertificateFactory, which accepts DER, PEM
 * and PKCS#7 input. A file that yields no certificates is refused.
 */
package com.install4j.security.pkcs11;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class CertificateUtil {

    /**
     * Reads the X.509 certificates of a PEM, DER or PKCS#7 file in file order; the first one is the
     * signing certificate.
     */
    public static List<X509Certificate> loadCertificates(File file) throws CertificateException, IOException {
        List<X509Certificate> certificates = new ArrayList<>();
        // Buffered so the stream supports mark and reset, which CertificateFactory uses when it
        // reads several certificates from one stream.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                // The factory was created for "X.509", so each certificate it returns is an
                // X509Certificate.
                certificates.add((X509Certificate) certificate);
            }
        }
        if (certificates.isEmpty()) {
            // An empty result is an error, so callers can always rely on a first, signing
            // certificate.
            throw new CertificateException("no certificates found in " + file);
        }
        return certificates;
    }
}
