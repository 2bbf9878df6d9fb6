/*
 * Builds the list of private keys in a PKCS#11 session and pairs each key with a certificate from
 * the same session. All certificate objects are read first, keeping ids and parsed certificates in
 * two parallel lists. Then every private key object is read and matched to a certificate by equal
 * id bytes. Each KeyEntry records the object handle used later for signing, its label, id, RSA or
 * EC, the matched certificate and the signing session passed in. KeyInfo bundles these entries
 * with the first certificate found among them.
 */
package com.install4j.security.pkcs11;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.pkcs11.jacknji11.CKA;
import org.pkcs11.jacknji11.CKK;
import org.pkcs11.jacknji11.CKO;
import org.pkcs11.jacknji11.CryptokiE;

/**
 * Reads the private keys of a logged-in session with their id, label and the certificate that
 * has the same id.
 */
public class KeyReader {
    /**
     * Every lookup uses both fields, so the session must stay open while readKeys runs.
     */
    private final CryptokiE cryptoki;
    private final long session;

    KeyReader(CryptokiE cryptoki, long session) {
        this.cryptoki = cryptoki;
        this.session = session;
    }

    /**
     * The entries belong to the given signing session, or to none when it is null.
     */
    KeyInfo readKeys(@Nullable Pkcs11Token.SigningSession signingSession) throws CertificateException {
        // Index i of certificateIds belongs to index i of certificates; both lists are filled in
        // the same loop, which keeps the pairing.
        List<byte[]> certificateIds = new ArrayList<>();
        List<X509Certificate> certificates = new ArrayList<>();
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        for (long handle : cryptoki.FindObjects(session, new CKA(CKA.CLASS, CKO.CERTIFICATE))) {
            certificateIds.add(cryptoki.GetAttributeValue(session, handle, CKA.ID).getValue());
            // A value that cannot be parsed as X.509 throws CertificateException, which aborts the
            // whole read.
            certificates.add((X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(cryptoki.GetAttributeValue(session, handle, CKA.VALUE).getValue())));
        }
        List<KeyEntry> entries = new ArrayList<>();
        X509Certificate firstCertificate = null;
        for (long handle : cryptoki.FindObjects(session, new CKA(CKA.CLASS, CKO.PRIVATE_KEY))) {
            byte[] id = cryptoki.GetAttributeValue(session, handle, CKA.ID).getValue();
            X509Certificate certificate = null;
            // There is no break, so when several certificates share the key's id the last one in
            // the list wins; a key with no matching id keeps null.
            for (int i = 0; i < certificateIds.size(); i++) {
                if (Arrays.equals(certificateIds.get(i), id)) {
                    certificate = certificates.get(i);
                }
            }
            // Only the first key with a certificate sets this, because a key without one leaves it
            // null for a later key to fill. Example: keys A (no certificate), B (certificate X)
            // and C (certificate Y) give X.
            if (firstCertificate == null) {
                firstCertificate = certificate;
            }
            // Any key type other than EC is recorded as RSA.
            Algorithm algorithm = cryptoki.GetAttributeValue(session, handle, CKA.KEY_TYPE).getValueLong() == CKK.EC ? Algorithm.EC : Algorithm.RSA;
            entries.add(new KeyEntry(handle, cryptoki.GetAttributeValue(session, handle, CKA.LABEL).getValueStr(), id, algorithm, certificate, signingSession));
        }
        return new KeyInfo(entries, firstCertificate);
    }

    enum Algorithm {
        RSA,
        EC
    }

    public static class KeyEntry {
        private final long handle;
        private final String label;
        private final byte[] id;
        private final Algorithm algorithm;
        private final X509Certificate certificate;
        /**
         * The signing session passed to readKeys, or null when the keys were read without one.
         */
        private final Pkcs11Token.SigningSession session;

        KeyEntry(long handle, String label, byte[] id, Algorithm algorithm, X509Certificate certificate, Pkcs11Token.SigningSession session) {
            this.handle = handle;
            this.label = label;
            this.id = id;
            this.algorithm = algorithm;
            this.certificate = certificate;
            this.session = session;
        }

        long getHandle() {
            return handle;
        }

        String getLabel() {
            return label;
        }

        /**
         * The id in hex, as it is given to select a key.
         */
        String getId() {
            // HexFormat.of() gives lowercase digits without separators, so bytes 0x0A 0xFF give
            // "0aff"; a null id gives the empty string.
            return id == null ? "" : HexFormat.of().formatHex(id);
        }

        Algorithm getAlgorithm() {
            return algorithm;
        }

        X509Certificate getCertificate() {
            return certificate;
        }

        /**
         * The key's certificate from the token, or none.
         */
        public List<X509Certificate> getCertificateChain() {
            // Holds at most one element; no issuer certificates are added here.
            return certificate == null ? List.of() : List.of(certificate);
        }

        Pkcs11Token.SigningSession getSession() {
            return session;
        }
    }

    /**
     * The keys of a token and the certificate of the first key that has one.
     */
    public static class KeyInfo {
        private final List<KeyEntry> entries;
        private final X509Certificate certificate;

        KeyInfo(List<KeyEntry> entries, X509Certificate certificate) {
            this.entries = entries;
            this.certificate = certificate;
        }

        List<KeyEntry> getEntries() {
            return entries;
        }

        /**
         * The key whose certificate on the token is the given one, or null.
         */
        @Nullable
        public KeyEntry findKey(X509Certificate certificate) {
            // Entries without a certificate never match, and the first match in read order is
            // returned. The argument must not be null, because equals is called on it.
            return entries.stream().filter(entry -> certificate.equals(entry.getCertificate())).findFirst().orElse(null);
        }

        X509Certificate getCertificate() {
            // Null when no key had a certificate.
            return certificate;
        }
    }
}
