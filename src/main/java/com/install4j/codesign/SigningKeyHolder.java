/*
 * Pairs one certificate chain entry with the store that owns it and the Apple certificate kind it
 * was chosen for. Key, certificates and timeout come from the entry, while provider, error and
 * signing sessions come from the store. withSameType asks the store to select a holder for the
 * same kind again.
 */
package com.install4j.codesign;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import com.install4j.security.CertificateChain;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.Pkcs11LoginException;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;

public class SigningKeyHolder {

    private final AppleCertificateKind type;
    private final CertificateChain keyStore;
    private final CertificateChain.CertificateChainEntry keySource;


    public SigningKeyHolder(AppleCertificateKind type, CertificateChain keyStore, CertificateChain.CertificateChainEntry keySource) {
        this.type = type;
        this.keyStore = keyStore;
        this.keySource = keySource;
    }

    public long getTimeout() throws CertificateException, IOException {
        // The result is discarded, so this call matters only for what getCertificates does or
        // throws before the timeout is computed.
        getCertificates();
        // A fixed base of 12000 plus the entry's extra timeout; an extra of 3000 gives 15000.
        return 12000 + keySource.getExtraTimeout();
    }

    public List<X509Certificate> getCertificates() throws CertificateException, IOException {
        return keySource.getCertificates();
    }

    public BuildException getPolicy() {
        return keyStore.getError();
    }

    public PrivateKey getPrivateKey() {
        return keySource.getPrivateKey();
    }


    public Provider getProvider() {
        return keyStore.getProvider();
    }

    /**
     * Only opens a session on the store; the signing itself happens on the returned session.
     */
    public CertificateChain.Session sign(Logger context) throws Pkcs11LoginException, Pkcs11Exception, CertificateException {
        return keyStore.openSession(context);
    }

    public SigningKeyHolder withSameType() throws BuildException {
        // The store must implement SigningIdentityFinder, or this cast throws ClassCastException.
        // The returned holder is selected anew by the store and need not be this one.
        return ((SigningIdentityFinder)keyStore).findIdentity(type);
    }


}
