/*
 * Exposes one key on a PKCS#11 token as a certificate chain for signing, and opens the token in
 * the constructor. unlock logs in with the PIN; openSession opens a signing session and reads the
 * keys again. Both then rebuild certificateChains through select. select keeps the chosen key with
 * either the certificates from a file or the key's own certificate from the token, and fails when
 * nothing usable remains. Each chain entry holds a SigningKey whose callback sends the prepared
 * data to the token, and getProvider wraps that key in a DigestSignerProvider.
 */
package com.install4j.security.pkcs11;

import com.install4j.config.settings.CertificateSource;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.AbstractTask;
import com.install4j.security.CertificateChain;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.Pkcs11LoginException;
import com.install4j.signing.CertificateLocator;
import com.install4j.signing.hardware.token.TokenCertificate;
import com.install4j.signing.keystore.KeystoreCertificate;
import com.install4j.signing.pkcs11.Pkcs11Support;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A key on a PKCS#11 token, chosen by its label or hex id, or the first key when none is given.
 * It is locked until the PIN is given; signing needs an open session.
 */
public class Pkcs11Store extends CertificateChain {
    private final Pkcs11Token token;
    private final String keyIdentifier;
    /**
     * Replaced by the logger given to unlock or openSession, and passed on to every signing call.
     */
    private Logger logger = Logger.NO_OP_LOGGER;

    private final File library;
    private final int slotIndex;
    /**
     * Set only by the second constructor; null means the certificates come from the token.
     */
    private File certificateFile;

    public Pkcs11Store(File library, int slotIndex, @Nullable String keyIdentifier) throws Pkcs11Exception {
        // Constructing a store already loads the library and reads the slot; failures surface as
        // Pkcs11Exception.
        this.token = Pkcs11Slots.openToken(library, slotIndex);
        this.keyIdentifier = keyIdentifier;
        this.library = library;
        this.slotIndex = slotIndex;
    }

    /**
     * With a certificate file, the chain is read from it and only the private key comes from the
     * token.
     */
    public Pkcs11Store(File library, int slotIndex, @Nullable String keyIdentifier, @Nullable File certificateFile) throws Pkcs11Exception {
        this(library, slotIndex, keyIdentifier);
        this.certificateFile = certificateFile;
    }

    /**
     * Opens the store as Pkcs11Support.open does for a build. The serial of the certificate source
     * is the key's identifier; an empty one selects the first key.
     */
    public static Pkcs11Store open(@Nullable AbstractTask task, File library, int slotIndex, CertificateSource certificateType, @Nullable File certificateFile,
                                   CertificateLocator.SerialCertificateSource certificateSource, boolean macos) throws Pkcs11Exception {
        return Pkcs11Support.open(task, library, slotIndex, certificateType, certificateFile, certificateSource.getSerial(), macos);
    }

    public boolean matches(AbstractTask task, File library, int slotIndex, @Nullable File certificateFile, @Nullable String keyIdentifier) {
        // An empty or null identifier counts as null before comparing, as Pkcs11Support.open
        // stores it. Example: a store opened with an empty serial matches a call with null.
        return library.equals(this.library) && slotIndex == this.slotIndex && Objects.equals(certificateFile, this.certificateFile)
                && Objects.equals(keyIdentifier == null || keyIdentifier.isEmpty() ? null : keyIdentifier, this.keyIdentifier);
    }

    @Override
    public boolean isLocked() {
        // Reports the token's isPinUnset state; unlock supplies the PIN through login.
        return token.isPinUnset();
    }

    @Override
    public void unlock(String password, @NotNull Logger logger) throws Pkcs11LoginException, Pkcs11Exception {
        this.logger = logger;
        // login returns the keys read after logging in, and select rebuilds the chains from them.
        select(token.login(password));
    }

    @Override
    public Session openSession(@NotNull Logger logger) throws Pkcs11LoginException, Pkcs11Exception, CertificateException {
        this.logger = logger;
        // The session is opened first, then relogin reads the keys again, so the chains are
        // rebuilt every time a session is opened.
        Pkcs11Token.SigningSession session = token.openSigningSession();
        select(token.relogin());
        return session;
    }

    private void select(KeyReader.KeyInfo keyInfo) throws Pkcs11Exception {
        // Chains from an earlier unlock or session are dropped, so a failed selection leaves the
        // store with none.
        certificateChains.clear();
        if (certificateFile != null) {
            loadFromCertificates(keyInfo, logger, readCertificateFile());
        } else {
            loadFromCandidates(keyInfo.getEntries().stream().filter(this::isSelected).toList(), logger);
        }
        if (certificateChains.isEmpty()) {
            // This happens when no key was selected or the selected key had no certificate; the
            // message shows null as the identifier when the first key was meant.
            throw new Pkcs11Exception("No key " + keyIdentifier + " with a certificate on " + getDescription());
        }
    }

    private boolean isSelected(KeyReader.KeyEntry entry) {
        // The checks run in this order: no identifier accepts every key, then the exact label,
        // then the hex id ignoring case, then the certificate serial in hex. toString(16) gives
        // lowercase hex without leading zeros, so serial 255 gives ff; FF matches, but 00FF does
        // not.
        return keyIdentifier == null || keyIdentifier.equals(entry.getLabel()) || keyIdentifier.equalsIgnoreCase(entry.getId())
                || entry.getCertificate() != null && keyIdentifier.equalsIgnoreCase(entry.getCertificate().getSerialNumber().toString(16));
    }

    /**
     * With a certificate file: the selected key signs with the file's certificates.
     */
    protected void loadFromCertificates(KeyReader.KeyInfo keyInfo, Logger logger, List<X509Certificate> certificates) throws Pkcs11Exception {
        // Only the first selected key is used, whether or not it has a certificate on the token,
        // because the file supplies the chain.
        Optional<KeyReader.KeyEntry> keySource = keyInfo.getEntries().stream().filter(this::isSelected).findFirst();
        if (keySource.isPresent()) {
            addKeyHolder(certificateChains, createKeyHolder(keySource.get(), certificates, logger), certificates);
        }
    }

    /**
     * Without a certificate file: the first selected key that has a certificate on the token.
     */
    protected void loadFromCandidates(List<KeyReader.KeyEntry> keySources, @NotNull Logger logger) throws Pkcs11Exception {
        // The subject filter accepts everything, so this takes the first selected key that has a
        // token certificate and skips keys without one.
        Optional<KeyReader.KeyEntry> keySource = findMatchingSource(keySources, subject -> true);
        if (keySource.isPresent()) {
            addKeyHolder(certificateChains, createKeyHolder(keySource.get(), keySource.get().getCertificateChain(), logger), keySource.get().getCertificateChain());
        }
    }

    protected static Optional<KeyReader.KeyEntry> findMatchingSource(List<KeyReader.KeyEntry> keySources, Predicate<String> subjectMatcher) {
        // Keys without a certificate are skipped before the predicate runs, and the predicate
        // receives the subject DN from getName.
        return keySources.stream().filter(entry -> entry.getCertificate() != null && subjectMatcher.test(entry.getCertificate().getSubjectX500Principal().getName())).findFirst();
    }

    /**
     * A key that signs on the token with the given certificates.
     */
    protected CertificateChainEntry createKeyHolder(KeyReader.KeyEntry keyEntry, List<X509Certificate> certificates, Logger logger) {
        // The key type decides both the SigningKey type and how the callback prepares the data.
        boolean ec = keyEntry.getAlgorithm() == KeyReader.Algorithm.EC;
        DigestSignerProvider.SigningKey signingKey = new DigestSignerProvider.SigningKey(ec ? "EC" : "RSA",
                (digestType, data, digest) -> token.sign(keyEntry, digestType, ec ? data : digestType.toDigestInfo(digestType.digest(data)), true, certificates.getFirst(), logger));
        return new CertificateChainEntry(signingKey, certificates);
    }

    /**
     * A key without certificates cannot sign and is left out.
     */
    protected static void addKeyHolder(List<CertificateChainEntry> keyHolders, CertificateChainEntry keyHolder, List<X509Certificate> certificates) {
        if (!certificates.isEmpty()) {
            keyHolders.add(keyHolder);
        }
    }

    /**
     * The certificates of the keys on the unlocked token, labelled like their keys.
     */
    public List<KeystoreCertificate> getCertificateEntries() throws Pkcs11LoginException, Pkcs11Exception {
        List<KeystoreCertificate> result = new ArrayList<>();
        // relogin reads the keys again on each call, so the result reflects the token now; keys
        // without a certificate are left out.
        for (KeyReader.KeyEntry entry : token.relogin().getEntries()) {
            if (entry.getCertificate() != null) {
                result.add(KeystoreCertificate.of(entry.getCertificate(), entry.getLabel()));
            }
        }
        return result;
    }

    /**
     * The private keys on the unlocked token, with their hex ids as serials.
     */
    public List<TokenCertificate> getPrivateKeyEntries() throws Pkcs11LoginException, Pkcs11Exception {
        List<TokenCertificate> result = new ArrayList<>();
        for (KeyReader.KeyEntry entry : token.relogin().getEntries()) {
            // The hex id fills the serial field, and isSelected accepts the same hex id, so a
            // listed key can be selected again; a key without an id gets an empty string.
            result.add(new TokenCertificate(entry.getId(), entry.getLabel()));
        }
        return result;
    }

    private List<X509Certificate> readCertificateFile() throws Pkcs11Exception {
        try (InputStream in = new FileInputStream(certificateFile)) {
            List<X509Certificate> result = new ArrayList<>();
            // generateCertificates returns every certificate in the stream, in file order.
            for (var certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                result.add((X509Certificate)certificate);
            }
            return result;
        } catch (IOException | CertificateException e) {
            // Only the message of the cause is kept, not the cause itself.
            throw new Pkcs11Exception("Could not read the certificate file " + certificateFile + ": " + e.getMessage());
        }
    }

    @Override
    public Provider getProvider() {
        // The cast holds for keys built by createKeyHolder; every call creates a new provider.
        return new DigestSignerProvider((DigestSignerProvider.SigningKey) getPrivateKey(), "Pkcs11Install4j", "install4j PKCS#11 signer provider");
    }

    @Override
    public String getDescription() {
        // Uses the slot position in the slot list, not the slot id.
        return "slot " + token.getSlotIndex() + " of " + token.getTokenName();
    }

    @Override
    public void shutdown() {
        token.close2();
    }
}
