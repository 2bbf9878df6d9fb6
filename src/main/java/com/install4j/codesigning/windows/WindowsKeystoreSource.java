/*
 * Provides a certificate chain backed by the Windows certificate store through the SunMSCAPI
 * provider. The constructor fails off Windows or when the provider is missing, opens the keystore
 * type named by the compiler variable sys.ext.windowsKeystoreType (default "Windows-MY"), and
 * loads the certificate through the inherited loadCertificate only when one is specified. The
 * store is opened without a password, so no password is required and unlock does nothing.
 */
package com.install4j.codesigning.windows;

import com.install4j.api.Util;
import com.install4j.launcher.Logger;
import com.install4j.codesigning.KeyStoreCertificateChain;
import com.install4j.security.Pkcs11Exception;
import com.install4j.signing.CertificateLocator;
import com.install4j.config.ProjectConfig;
import com.install4j.config.variable.PlatformVariable;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.jetbrains.annotations.NotNull;

public class WindowsKeystoreSource extends KeyStoreCertificateChain {

    public WindowsKeystoreSource(@NotNull CertificateLocator.SerialCertificateSource certificateSource, @NotNull ProjectConfig project) throws Pkcs11Exception {
        super(certificateSource);
        if (!Util.isWindows()) {
            throw new Pkcs11Exception("Windows keystore can only be used on Windows");
        }
        provider = Security.getProvider("SunMSCAPI");
        if (provider == null) {
            throw new Pkcs11Exception("Windows keystore provider not found");
        }
        try {
            keyStore = KeyStore.getInstance(getKeystoreType(project), provider);
            // Loading with null reads the store through the provider, with no input stream and no
            // password.
            keyStore.load(null);
            if (!isCertificateUnspecified()) {
                loadCertificate(keyStore);
            }
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException |
                 UnrecoverableKeyException e) {
            // Any keystore or certificate loading failure is reported as Pkcs11Exception.
            throw new Pkcs11Exception(e);
        }
    }

    private String getKeystoreType(ProjectConfig project) {
        PlatformVariable platformVariable = (PlatformVariable) project.getTemplates().getCompilerVariables().findItem("sys.ext.windowsKeystoreType");
        // A blank or missing variable value falls back to the default type.
        if (platformVariable != null && platformVariable.getValue() != null && !platformVariable.getValue().isBlank()) {
            return platformVariable.getValue();
        }
        return "Windows-MY";
    }

    @Override
    public boolean matches(@NotNull CertificateLocator required) {
        return super.matches(required);
    }

    @Override
    public boolean isPasswordRequired() {
        return false;
    }

    @Override
    public void unlock(String storepass, @NotNull Logger logger) {
    }

    @Override
    public String getDescription() {
        String suffix = " from windows keystore";
        if (isCertificateUnspecified()) {
            return "unspecified certificate" + suffix;
        }
        // Names the certificate by subject and issuer when one is specified; otherwise the text
        // says it is unspecified.
        return certificateInfo.getSubjectName() + " issued by " + certificateInfo.getIssuerName() + suffix;
    }
}
