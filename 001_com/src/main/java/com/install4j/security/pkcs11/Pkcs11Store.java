package com.install4j.security.pkcs11;

import com.install4j.launcher.Logger;
import com.install4j.security.CertificateChain;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.Pkcs11LoginException;

import java.io.File;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A key on a PKCS#11 token, chosen by its label or hex id, or the first key when none is given.
 * It is locked until the PIN is given; signing needs an open session.
 */
public class Pkcs11Store extends CertificateChain {
    private final Pkcs11Token token;
    private final String keyIdentifier;
    private KeyReader.KeyEntry keyEntry;
    private Logger logger = Logger.NO_OP_LOGGER;

    public Pkcs11Store(File library, int slotIndex, @Nullable String keyIdentifier) throws Pkcs11Exception {
        this.token = Pkcs11Slots.openToken(library, slotIndex);
        this.keyIdentifier = keyIdentifier;
    }

    @Override
    public boolean isLocked() {
        return token.isPinUnset();
    }

    @Override
    public void unlock(String password, @NotNull Logger logger) throws Pkcs11LoginException, Pkcs11Exception {
        this.logger = logger;
        select(token.login(password));
    }

    @Override
    public Session openSession(@NotNull Logger logger) throws Pkcs11LoginException, Pkcs11Exception, CertificateException {
        this.logger = logger;
        Pkcs11Token.SigningSession session = token.openSigningSession();
        select(token.relogin());
        return session;
    }

    private void select(KeyReader.KeyInfo keyInfo) throws Pkcs11Exception {
        keyEntry = keyInfo.getEntries().stream()
                .filter(entry -> keyIdentifier == null || keyIdentifier.equals(entry.getLabel()) || keyIdentifier.equalsIgnoreCase(entry.getId()))
                .findFirst().orElseThrow(() -> new Pkcs11Exception("No key " + keyIdentifier + " on " + getDescription()));
        if (keyEntry.getCertificate() == null) {
            throw new Pkcs11Exception("No certificate for key " + keyEntry.getLabel() + " on " + getDescription());
        }
        boolean ec = keyEntry.getAlgorithm() == KeyReader.Algorithm.EC;
        DigestSignerProvider.SigningKey signingKey = new DigestSignerProvider.SigningKey(ec ? "EC" : "RSA",
                (digestType, data, digest) -> token.sign(keyEntry, digestType, ec ? data : digestType.toDigestInfo(digestType.digest(data)), true, keyEntry.getCertificate(), logger));
        certificateChains.clear();
        certificateChains.add(new CertificateChainEntry(signingKey, List.of(keyEntry.getCertificate())));
    }

    @Override
    public Provider getProvider() {
        return new DigestSignerProvider((DigestSignerProvider.SigningKey) getPrivateKey(), "Pkcs11Install4j", "install4j PKCS#11 signer provider");
    }

    @Override
    public String getDescription() {
        return "slot " + token.getSlotIndex() + " of " + token.getTokenName();
    }

    @Override
    public void shutdown() {
        token.close2();
    }
}
