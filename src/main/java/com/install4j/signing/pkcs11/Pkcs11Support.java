/*
 * Static entry points that forward to Pkcs11Token and Pkcs11Store.
 */
package com.install4j.signing.pkcs11;

import com.install4j.config.settings.CertificateSource;
import com.install4j.launcher2.AbstractTask;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.pkcs11.Pkcs11Store;
import com.install4j.security.pkcs11.Pkcs11Token;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Opens the PKCS#11 key stores of a build and sets how token sessions are shared.
 */
public final class Pkcs11Support {
    private Pkcs11Support() {
    }

    /**
     * keepAlive lets signing reuse an open session; loginOncePerSession logs in only once.
     */
    public static void configure(boolean keepAlive, boolean loginOncePerSession) {
        Pkcs11Token.setSessionOptions(keepAlive, loginOncePerSession);
    }

    /**
     * An empty key identifier selects the first key of the slot. The certificate file, if not
     * null, holds the certificate chain of the key.
     */
    public static Pkcs11Store open(AbstractTask task, File library, int slot, CertificateSource certificateType, @Nullable File certificateFile, String keyIdentifier, boolean macos) throws Pkcs11Exception {
        // keyIdentifier must not be null, and the empty string becomes null, which selects the
        // first key. The certificate file is kept only for the FILE source, so for any other
        // source the chain comes from the token even when a file is given.
        return new Pkcs11Store(library, slot, keyIdentifier.isEmpty() ? null : keyIdentifier, certificateType == CertificateSource.FILE ? certificateFile : null);
    }
}
