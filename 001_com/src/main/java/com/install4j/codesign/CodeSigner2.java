package com.install4j.codesign;

import com.install4j.launcher.Logger;
import com.install4j.security.DigestType;
import com.install4j.security.SignerConfig;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Signs installer packages with an installer certificate: PKCS #1 signatures over a digest.
 */
public class CodeSigner2 {
    private final SigningKeyHolder keyHolder;
    private final String teamId;

    public CodeSigner2(SigningKeyHolder keyHolder, DigestType digestType, SignerConfig timestampConfig, String teamId, Logger logger) {
        // Package signatures carry no timestamp, and the package writer chooses the digest type.
        this.keyHolder = keyHolder;
        this.teamId = teamId;
    }

    /**
     * Signs a digest made with the given digest type.
     */
    public byte[] signDigest(DigestType type, byte[] digest) throws IOException {
        try {
            Signature signature = keyHolder.getProvider() != null ? Signature.getInstance("NONEwithRSA", keyHolder.getProvider()) : Signature.getInstance("NONEwithRSA");
            signature.initSign(keyHolder.getPrivateKey());
            signature.update(type.toDigestInfo(digest));
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public String getTeamId() {
        return teamId;
    }

    public List<X509Certificate> getCertificates() throws IOException {
        try {
            return keyHolder.getCertificates();
        } catch (java.security.cert.CertificateException e) {
            throw new IOException(e);
        }
    }
}
