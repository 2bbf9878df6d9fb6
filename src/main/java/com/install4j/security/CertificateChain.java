/*
 * Base for signing key sources. Subclasses fill certificateChains with key and certificate
 * entries, and the first entry supplies the private key and the signing certificate.
 * getCertificates extends that chain upward with issuers read from the configured certificate
 * directories, until it reaches a self-signed certificate or finds no issuer. getExpiryWarning
 * checks the first certificate's end date. The session, lock, unlock, prepareSigning and shutdown
 * methods do nothing here and return defaults, for subclasses that need them.
 */
package com.install4j.security;

import com.install4j.compiler.build.SigningPlatform;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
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
            // Checked first, so loading several subclasses never adds the provider twice.
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Filled by subclasses. getPrivateKey reads the first entry and throws NoSuchElementException
     * while the list is empty.
     */
    protected final List<CertificateChainEntry> certificateChains = new ArrayList<>();
    /**
     * Defaults to SHA-256. getDigestAlgorithm returns its JCA name.
     */
    protected DigestType digestType = DigestType.SHA2;

    private static final long EXPIRY_WARNING_DAYS = 30;

    /**
     * Empty by default, so getCertificates adds no issuers until setCertificateDirs is called.
     */
    private List<File> certificateDirs = List.of();

    /**
     * A chain that ends in a certificate that is not self-signed is completed with the issuers
     * found in the certificate directories (.cer, .crt and .pem files).
     */
    public List<X509Certificate> getCertificates() throws CertificateException, IOException {
        // A copy, so adding issuers leaves the entry's own list unchanged. With no entries, the
        // result is empty.
        List<X509Certificate> certificates = new ArrayList<>(certificateChains.isEmpty() ? List.of() : certificateChains.getFirst().getCertificates());
        List<X509Certificate> candidates = readCertificates();
        while (!certificates.isEmpty()) {
            X509Certificate last = certificates.getLast();
            // An issuer equal to the subject marks a self-signed certificate, which ends the
            // chain.
            if (last.getIssuerX500Principal().equals(last.getSubjectX500Principal())) {
                break;
            }
            X509Certificate issuer = candidates.stream().filter(c -> c.getSubjectX500Principal().equals(last.getIssuerX500Principal()) && !certificates.contains(c)).findFirst().orElse(null);
            if (issuer == null) {
                break;
            }
            certificates.add(issuer);
        }
        return certificates;
    }

    private List<X509Certificate> readCertificates() throws CertificateException, IOException {
        List<X509Certificate> result = new ArrayList<>();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (File dir : certificateDirs) {
            // Names are matched case-sensitively. listFiles returns null for a missing or
            // unreadable directory, and such a directory is skipped.
            File[] files = dir.listFiles((d, name) -> name.endsWith(".cer") || name.endsWith(".crt") || name.endsWith(".pem"));
            for (File file : files != null ? files : new File[0]) {
                try (InputStream in = new FileInputStream(file)) {
                    // One file may hold several certificates, such as a PEM bundle, and all of
                    // them become candidates.
                    for (var certificate : factory.generateCertificates(in)) {
                        result.add((X509Certificate)certificate);
                    }
                }
            }
        }
        return result;
    }

    public void setCertificateDirs(List<File> certificateDirs) {
        this.certificateDirs = certificateDirs;
    }

    /**
     * The prompt for the password of this key store.
     */
    public String getKeyStoreName(SigningPlatform platform) {
        // getDescription is the simple class name unless a subclass overrides it.
        // FileCertificateChain uses the file path instead.
        return "Enter the password for the " + platform.getDisplayName() + " key store (" + getDescription() + ").";
    }

    /**
     * A message if the signing certificate has expired or expires within 30 days, otherwise null.
     */
    public String getExpiryWarning() {
        try {
            List<X509Certificate> certificates = getCertificates();
            if (certificates.isEmpty()) {
                return null;
            }
            Date notAfter = certificates.getFirst().getNotAfter();
            // Remaining lifetime in milliseconds. A negative value means notAfter has already
            // passed.
            long left = notAfter.getTime() - System.currentTimeMillis();
            if (left < 0) {
                return "The code signing certificate of " + getDescription() + " expired on " + notAfter + ".";
            } else if (left < TimeUnit.DAYS.toMillis(EXPIRY_WARNING_DAYS)) {
                return "The code signing certificate of " + getDescription() + " expires on " + notAfter + ".";
            }
            return null;
        } catch (CertificateException | IOException e) {
            // Read failures become a warning text rather than an exception.
            return "The code signing certificate of " + getDescription() + " could not be read: " + e.getMessage();
        }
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
        // A session whose close does nothing. Session.close declares no checked exception, so
        // try-with-resources needs no catch for it.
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
        // close only delegates to shutdown, so subclasses override shutdown.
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

        /**
         * The lock is static, so lock and unlock cover every entry and chain in the JVM.
         * ReentrantLock lets the same thread lock again, and each lock needs a matching unlock.
         */
        public static void lock() {
            signingLock.lock();
        }

        public static void unlock() {
            // ReentrantLock.unlock throws IllegalMonitorStateException when the current thread
            // does not hold the lock.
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
