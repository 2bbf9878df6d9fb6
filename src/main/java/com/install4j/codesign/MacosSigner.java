/*
 * Builds signing key holders from a key store, restricted to Apple identities: either each
 * certificate that has a matching key, or, per Apple certificate kind, the first key entry whose
 * subject fits. Both loaders first clear the shared certificateChains. If they add nothing and
 * fallback is set, they hand over to the superclass loader. findIdentity then picks one holder
 * from those chains through SigningIdentityFinder, passing on the same fallback flag.
 */
package com.install4j.codesign;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.install4j.security.Pkcs11Exception;
import com.install4j.security.pkcs11.KeyReader;
import com.install4j.security.pkcs11.Pkcs11Store;
import com.install4j.compiler.MediaBuilder;
import com.install4j.config.settings.CertificateSource;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;

/**
 * Signs with Apple identities found in the key source, and only when none is found falls back to
 * the generic selection of Pkcs11Store.
 */
public class MacosSigner extends Pkcs11Store implements SigningIdentityFinder {
    /**
     * Set once in the constructor. It gates the fallback to the superclass loaders, is passed on
     * to identity selection, and must equal forDir for signIfMatching to return true.
     */
    private final boolean fallback;

    public MacosSigner(@NotNull File keychain, int timestampServerMode, CertificateSource certificateSource, @Nullable File timestampServerUrl, @NotNull String policy, boolean forDir, boolean fallback) throws IOException, Pkcs11Exception {
        // An empty policy is passed on as null. The timestamp server file is passed only for
        // CertificateSource.FILE; any other source passes null.
        super(keychain, timestampServerMode, policy.isEmpty() ? null : policy, certificateSource == CertificateSource.FILE ? timestampServerUrl : null);
        this.fallback = fallback;
    }

    @Override
    protected void loadFromCertificates(KeyReader.KeyInfo pkcs11Data, Logger logger, List<X509Certificate> certificates) throws Pkcs11Exception {
        // Clearing first means a reload replaces earlier holders instead of adding to them.
        certificateChains.clear();

        for (X509Certificate certificate : certificates) {
            KeyReader.KeyEntry keySource = pkcs11Data.findKey(certificate);
            if (keySource != null) {
                // Each holder gets a chain of just this one certificate, not a chain built from
                // the store.
                List<X509Certificate> certificateChain = List.of(certificate);
                CertificateChainEntry keyHolder = createKeyHolder(keySource, certificateChain, logger);
                addKeyHolder(certificateChains, keyHolder, certificateChain);
            }
        }

        // The superclass runs only when no certificate had a key, so its selection never adds to
        // holders found in the loop above.
        if (certificateChains.isEmpty() && fallback) {
            super.loadFromCertificates(pkcs11Data, logger, certificates);
        }
    }

    @Override
    protected void loadFromCandidates(List<KeyReader.KeyEntry> keySources, @NotNull Logger context) throws Pkcs11Exception {
        certificateChains.clear();

        // Kinds are tried in declaration order, and each kind adds at most one holder: the first
        // entry whose subject it matches, with that entry's own chain. An entry whose subject
        // matches several kinds is added once per kind.
        for (AppleCertificateKind appleCertificateKind : AppleCertificateKind.values()) {
            Optional<KeyReader.KeyEntry> source = findMatchingSource(keySources, appleCertificateKind::matchesSubject);
            if (source.isPresent()) {
                KeyReader.KeyEntry keySource = source.get();
                addKeyHolder(certificateChains, createKeyHolder(keySource, keySource.getCertificateChain(), context), keySource.getCertificateChain());
            }
        }

        if (certificateChains.isEmpty() && fallback) {
            super.loadFromCandidates(keySources, context);
        }
    }

    @Override
    public SigningKeyHolder findIdentity(AppleCertificateKind certificateType) throws BuildException {
        return SigningIdentityFinder.getMacosSingleKeyHolder(certificateType, this, certificateChains, fallback);
    }

    public synchronized boolean signIfMatching(MediaBuilder context, @NotNull File path, int timestampServerMode, @Nullable File timestampServerUrl, @NotNull String policy, boolean forDir) {
        // Both conditions must hold; because of short-circuiting, matches is not called when
        // fallback differs from forDir.
        return fallback == forDir && matches(context, path, timestampServerMode, timestampServerUrl, policy);
    }

}
