package com.install4j.signing.macos;

import com.install4j.codesign.AppleCertificateKind;
import com.install4j.codesign.SigningIdentityFinder;
import com.install4j.codesign.SigningKeyHolder;
import com.install4j.config.settings.CertificateSource;
import com.install4j.launcher2.AbstractTask;
import com.install4j.launcher2.BuildException;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.pkcs11.Pkcs11Store;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * A key on a PKCS#11 token for macOS signing. Like {@link MacPkcs12KeyStore}, the first key serves
 * every kind of Apple certificate when all certificates are accepted.
 */
public class MacPkcs11KeyStore extends Pkcs11Store implements SigningIdentityFinder {
    private final boolean acceptAllCertificates;

    public MacPkcs11KeyStore(File library, int slot, CertificateSource certificateType, @Nullable File certificateFile, String keyIdentifier, boolean macos, boolean acceptAllCertificates) throws Pkcs11Exception {
        super(library, slot, keyIdentifier.isEmpty() ? null : keyIdentifier, certificateType == CertificateSource.FILE ? certificateFile : null);
        this.acceptAllCertificates = acceptAllCertificates;
    }

    @Override
    public SigningKeyHolder findIdentity(AppleCertificateKind kind) throws BuildException {
        return SigningIdentityFinder.getMacosSingleKeyHolder(kind, this, certificateChains, acceptAllCertificates);
    }

    public boolean matches(AbstractTask task, File library, int slot, @Nullable File certificateFile, String keyIdentifier, boolean acceptAllCertificates) {
        return matches(task, library, slot, certificateFile, keyIdentifier) && acceptAllCertificates == this.acceptAllCertificates;
    }
}
