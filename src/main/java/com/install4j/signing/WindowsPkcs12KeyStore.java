/*
 * Reads a PKCS#12 file on unlock and turns each private key entry into a chain entry of its key
 * and certificates. The store counts as locked until that has succeeded, because locking is judged
 * only by whether any entries were loaded. Signing uses the provider registered under the name BC.
 */
package com.install4j.signing;

import com.install4j.launcher.Logger;
import com.install4j.security.CertificateChain;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.Pkcs11LoginException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A PKCS#12 key store file. It stays locked until unlock is called with its password; every key
 * entry then becomes a chain entry.
 */
public class WindowsPkcs12KeyStore extends CertificateChain {
    private final File keyStoreFile;

    public WindowsPkcs12KeyStore(File keyStoreFile) {
        this.keyStoreFile = keyStoreFile;
    }

    @Override
    public boolean isLocked() {
        // A successful unlock always leaves at least one entry, because it throws otherwise.
        return certificateChains.isEmpty();
    }

    @Override
    public void unlock(String password, @NotNull Logger logger) throws Pkcs11LoginException, Pkcs11Exception {
        char[] passwordChars = password.toCharArray();
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // load checks the file against the password, and the same chars are used to recover
            // each key.
            keyStore.load(in, passwordChars);
            // The entries are cleared only after load succeeded, so a wrong password keeps any
            // entries already loaded.
            certificateChains.clear();
            for (String alias : Collections.list(keyStore.aliases())) {
                // Aliases that hold only a certificate are skipped.
                if (keyStore.isKeyEntry(alias)) {
                    List<X509Certificate> certificates = new ArrayList<>();
                    for (Certificate certificate : keyStore.getCertificateChain(alias)) {
                        certificates.add((X509Certificate) certificate);
                    }
                    certificateChains.add(new CertificateChainEntry((PrivateKey) keyStore.getKey(alias, passwordChars), certificates));
                }
            }
        } catch (IOException e) {
            // A wrong password surfaces as an IOException caused by UnrecoverableKeyException and
            // becomes a login error; any other I/O problem stays a general error.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new Pkcs11LoginException("Wrong password for " + keyStoreFile);
            }
            throw new Pkcs11Exception(e);
        } catch (GeneralSecurityException e) {
            throw new Pkcs11Exception(e);
        }
        if (certificateChains.isEmpty()) {
            throw new Pkcs11Exception(keyStoreFile + " contains no private key");
        }
        logger.verbose("Loaded " + certificateChains.size() + " key(s) from " + keyStoreFile);
    }

    public boolean matchesFile(File file) {
        return file.getAbsoluteFile().equals(keyStoreFile.getAbsoluteFile());
    }

    @Override
    public Provider getProvider() {
        // Returns null if no provider named BC is installed.
        return Security.getProvider("BC");
    }

    @Override
    public String getDescription() {
        return keyStoreFile.getPath();
    }
}
