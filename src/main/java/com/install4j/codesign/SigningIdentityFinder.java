/*
 * Picks the certificate chain to use as a macOS signing identity for a requested certificate kind.
 * The chains are scanned in list order, the first match is returned, and otherwise the build fails
 * unless fallback to the first chain is allowed.
 */
package com.install4j.codesign;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import com.install4j.security.CertificateChain;
import com.install4j.launcher2.BuildException;

public interface SigningIdentityFinder {
    /**
     * True when the subject matches any certificate kind.
     */
    static boolean isAppleSubject(String subject) {
        return Arrays.stream(AppleCertificateKind.values()).anyMatch(kind -> kind.matchesSubject(subject));
    }

    @NotNull
    static SigningKeyHolder getMacosSingleKeyHolder(AppleCertificateKind kind, CertificateChain certificateChain, List<CertificateChain.CertificateChainEntry> certificateChains, boolean fallbackAllowed) throws BuildException {
        try {
            for (CertificateChain.CertificateChainEntry cands : certificateChains) {
                List<X509Certificate> certs = cands.getCertificates();
                // Empty chains are skipped, and only a chain's first certificate is tested, so a
                // match deeper in a chain is ignored.
                if (!certs.isEmpty() && kind.matchesSubject(certs.getFirst().getSubjectX500Principal().getName())) {
                    return new SigningKeyHolder(kind, certificateChain, cands);
                }
            }
            if (fallbackAllowed) {
                if (!certificateChains.isEmpty()) {
                    // The fallback does not check the kind, so the holder may carry a certificate
                    // that does not match it.
                    return new SigningKeyHolder(kind, certificateChain, certificateChains.getFirst());
                }
            }
            throw new BuildException("Could not find " + kind.describe() + " cert.");
        } catch (IOException | CertificateException e) {
            // Certificate read or parse errors become build failures.
            throw new BuildException(e);
        }
    }

    SigningKeyHolder findIdentity(AppleCertificateKind kind) throws BuildException;
}
