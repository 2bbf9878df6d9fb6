/*
 * CertificateChain with no signing capability: it reports no timestamping, does nothing to
 * prepare, and returns null for both the digest algorithm and the provider.
 */
package com.install4j.codesigning;

import com.install4j.launcher.Logger;
import com.install4j.security.CertificateChain;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.Pkcs11LoginException;

import java.security.Provider;

import org.jetbrains.annotations.NotNull;

public class NullSigner extends CertificateChain {
    @Override
    public boolean isTimestamped() {
        return false;
    }

    @Override
    public void prepareSigning(String hexKeyStorePassword, @NotNull Logger logger) throws Pkcs11Exception, Pkcs11LoginException {

    }

    @Override
    public String getDigestAlgorithm() {
        return null;
    }

    @Override
    public Provider getProvider() {
        return null;
    }

}
