/*
 * Keeps the certificate file path and, after initialize, one entry that pairs the digest signer
 * key with the chain. Subclasses call initialize after loading; until then certificateChains is
 * empty.
 */
package com.install4j.security;

import com.install4j.security.pkcs11.DigestSignerProvider;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * A certificate chain read from a file whose key signs through a digest signer.
 */
public abstract class FileCertificateChain extends CertificateChain {
    private final File certificateFile;
    protected DigestSignerProvider.SigningKey signingKey;

    protected FileCertificateChain(File certificateFile) {
        this.certificateFile = certificateFile;
    }

    protected void initialize(DigestSignerProvider.SigningKey signingKey, List<X509Certificate> chain) {
        this.signingKey = signingKey;
        // Cleared first, so a second initialize replaces the entry rather than adding another one.
        certificateChains.clear();
        certificateChains.add(new CertificateChainEntry(signingKey, chain));
    }

    public boolean matchesCertificateFile(File file) throws IOException {
        // Compares canonical paths, so relative paths, ".." and links are resolved before
        // comparing. Resolving may throw IOException.
        return file.getCanonicalFile().equals(certificateFile.getCanonicalFile());
    }

    @Override
    public String getDescription() {
        return certificateFile.getPath();
    }
}
