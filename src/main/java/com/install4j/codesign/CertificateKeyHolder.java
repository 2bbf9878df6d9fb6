/*
 * Picks the Apple signing identity for a certificate kind from the certificate chains loaded by
 * the inherited command signer, and wraps it so that digests are signed through the external
 * command. findIdentity takes the first certificate in the first chain whose subject fits the
 * kind. Failing that, and only when fallback is allowed, it uses the whole first chain.
 * acceptsFile ties the check of a file's existing signature to whether this holder was built in
 * fallback mode.
 */
package com.install4j.codesign;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import com.install4j.codesigning.CommandSigner;
import com.install4j.security.CertificateChain;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;
import com.install4j.security.pkcs11.DigestSignerProvider;

public class CertificateKeyHolder extends CommandSigner implements SigningIdentityFinder {
    /**
     * When true, findIdentity may hand out the first chain as a whole if no certificate subject
     * matches the requested kind.
     */
    private final boolean fallbackAllowed;

    public CertificateKeyHolder(File command, String teamId, boolean fail, File workingDir,
                                boolean fallbackAllowed, BiFunction<String, Boolean, Boolean> booleanOptions, Supplier<Logger> logSupplier) throws BuildException, IOException {
        super(command, teamId, fail, workingDir, booleanOptions, logSupplier);
        this.fallbackAllowed = fallbackAllowed;
    }


    @Override
    public SigningKeyHolder findIdentity(AppleCertificateKind kind) throws BuildException {
        try {
            List<X509Certificate> certs = certificateChains.getFirst().getCertificates();
            for (X509Certificate cert : certs) {
                if (kind.matchesSubject(cert.getSubjectX500Principal().getName())) {
                    // The key signs by running the external command with this certificate's common
                    // name, so each matching certificate gets its own signer.
                    DigestSignerProvider.SigningKey signerKeyProvider = new DigestSignerProvider.SigningKey(getKeyType(cert), (digestType, data, digest) -> signWithCommand(digestType, getCommonName(cert), data, digest));
                    return new SigningKeyHolder(kind, this, new CertificateChain.CertificateChainEntry(signerKeyProvider, Collections.singletonList(cert)));
                }
            }
            if (fallbackAllowed) {
                if (!certificateChains.isEmpty()) {
                    return new SigningKeyHolder(kind, this, certificateChains.getFirst());
                }
            }
            throw new BuildException("Could not find " + kind.describe() + " cert.");
        } catch (IOException | CertificateException e) {
            throw new BuildException(e);
        }
    }


    public boolean acceptsFile(File executableFile, String signingIdentity, boolean quiet, boolean fallback) throws IOException {
        // Accepts only when the holder's fallback mode equals the requested one, so strict and
        // fallback holders are never used in each other's place.
        return this.fallbackAllowed == fallback && matchesSignature(executableFile, signingIdentity, quiet);
    }
}
