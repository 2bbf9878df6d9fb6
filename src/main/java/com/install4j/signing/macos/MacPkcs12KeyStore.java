/*
 * Adds macOS identity lookup to the PKCS#12 store: findIdentity hands the loaded chain entries and
 * the acceptAllCertificates flag to SigningIdentityFinder. The entries exist only after unlock has
 * succeeded.
 */
package com.install4j.signing.macos;

import com.install4j.codesign.AppleCertificateKind;
import com.install4j.codesign.SigningIdentityFinder;
import com.install4j.codesign.SigningKeyHolder;
import com.install4j.launcher2.BuildException;
import com.install4j.signing.WindowsPkcs12KeyStore;

import java.io.File;

/**
 * A PKCS#12 key store for macOS signing. Each kind of Apple certificate is looked up among its
 * keys; with all certificates accepted, the first key serves when none matches.
 */
public class MacPkcs12KeyStore extends WindowsPkcs12KeyStore implements SigningIdentityFinder {
    private final boolean acceptAllCertificates;

    public MacPkcs12KeyStore(File keyStoreFile, boolean acceptAllCertificates) {
        super(keyStoreFile);
        this.acceptAllCertificates = acceptAllCertificates;
    }

    @Override
    public SigningKeyHolder findIdentity(AppleCertificateKind kind) throws BuildException {
        return SigningIdentityFinder.getMacosSingleKeyHolder(kind, this, certificateChains, acceptAllCertificates);
    }

    public boolean matches(File file, boolean acceptAllCertificates) {
        // Both the file and the flag must agree, so a store opened with the other flag does not
        // match.
        return matchesFile(file) && acceptAllCertificates == this.acceptAllCertificates;
    }
}
