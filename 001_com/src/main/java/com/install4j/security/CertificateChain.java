package com.install4j.security;

import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jetbrains.annotations.NotNull;

/**
 * A source of signing keys with their certificate chains. The first entry signs.
 */
public abstract class CertificateChain {
    static {
        // CMS signing computes its digests with the provider registered as "BC".
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    protected final List<CertificateChainEntry> certificateChains = new ArrayList<>();
    protected DigestType digestType = DigestType.SHA2;

    public List<X509Certificate> getCertificates() throws CertificateException, IOException {
        return certificateChains.isEmpty() ? List.of() : certificateChains.getFirst().getCertificates();
    }

    public PrivateKey getPrivateKey() {
        return certificateChains.getFirst().getPrivateKey();
    }

    public abstract Provider getProvider();

    public String getDescription() {
        return getClass().getSimpleName();
    }

    public boolean isTimestamped() {
        return true;
    }

    public void prepareSigning(String hexKeyStorePassword, @NotNull Logger logger) throws Pkcs11Exception, Pkcs11LoginException {
    }

    public String getDigestAlgorithm() {
        return digestType.getAlgorithm();
    }

    public void setDigestType(DigestType digestType) {
        this.digestType = digestType;
    }

    /**
     * Keeps the key usable until the returned session is closed.
     */
    public Session openSession(@NotNull Logger logger) throws Pkcs11LoginException, Pkcs11Exception, CertificateException {
        return () -> {
        };
    }

    public boolean isLocked() {
        return false;
    }

    public void unlock(String password, @NotNull Logger logger) throws Pkcs11LoginException, Pkcs11Exception {
    }

    public BuildException createChainIncompleteException() {
        return new BuildException("The certificate chain of " + getDescription() + " contains only the signing certificate, which is not self-signed. Please add the intermediate certificates.");
    }

    /**
     * The problem found while loading the keys, or null.
     */
    public BuildException getError() {
        return null;
    }

    public void shutdown() {
    }

    public void close() {
        shutdown();
    }

    public interface Session extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * A private key with its certificates, signing certificate first.
     */
    public static class CertificateChainEntry {
        /**
         * Serializes signing with all keys.
         */
        private static final ReentrantLock signingLock = new ReentrantLock();

        private final PrivateKey privateKey;
        private final List<X509Certificate> certificates;

        public CertificateChainEntry(PrivateKey privateKey, List<X509Certificate> certificates) {
            this.privateKey = privateKey;
            this.certificates = certificates;
        }

        public static void lock() {
            signingLock.lock();
        }

        public static void unlock() {
            signingLock.unlock();
        }

        public List<X509Certificate> getCertificates() throws CertificateException, IOException {
            return certificates;
        }

        public PrivateKey getPrivateKey() {
            return privateKey;
        }

        /**
         * Additional milliseconds that signing with this key may take.
         */
        public long getExtraTimeout() {
            return 0;
        }
    }
}
