/*
 * Signs a 32-byte hash with CmsSigner, whose private key operation is handed to an external
 * command that SigningTestKeys.command builds for a given mode. cert.der from writeKeys serves as
 * the certificate. A working command yields CMS that verifies against the certificate, while a
 * command that returns garbage makes signHash fail with Pkcs11Exception.
 */
package com.install4j.codesigning;

import com.install4j.codesigning.windows.CmsSigner;
import com.install4j.launcher.Logger;
import com.install4j.security.DigestType;
import com.install4j.security.Pkcs11Exception;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.security.cert.X509Certificate;

import static org.junit.jupiter.api.Assertions.*;

class CommandSignerTest {
    @TempDir
    File dir;

    @Test
    void runsTheCommandOncePerSignature() throws Exception {
        X509Certificate certificate = SigningTestKeys.writeKeys(dir, "CN=Command Signer");
        // The option/value lambda passes every value through unchanged.
        CommandSigner commandSigner = new CommandSigner(new File(dir, "cert.der"), SigningTestKeys.command(dir, "single"), false, dir, (option, value) -> value, () -> Logger.NO_OP_LOGGER);

        byte[] signature = new CmsSigner(commandSigner, DigestType.SHA2, false, null, Logger.NO_OP_LOGGER, false)
                .signHash(new byte[32], IndirectDataContent.PackageType.PE, null);

        assertTrue(new CMSSignedData(signature).getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
    }

    @Test
    void rejectsAnInvalidSignatureFromTheCommand() throws Exception {
        SigningTestKeys.writeKeys(dir, "CN=Command Signer");
        CommandSigner commandSigner = new CommandSigner(new File(dir, "cert.der"), SigningTestKeys.command(dir, "garbage"), false, dir, (option, value) -> value, () -> Logger.NO_OP_LOGGER);

        Pkcs11Exception e = assertThrows(Pkcs11Exception.class, () -> new CmsSigner(commandSigner, DigestType.SHA2, false, null, Logger.NO_OP_LOGGER, false)
                .signHash(new byte[32], IndirectDataContent.PackageType.PE, null));
        StringBuilder messages = new StringBuilder();
        // The expected text may sit on a wrapped cause, so the messages of the whole cause chain
        // are joined before searching.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            messages.append(cause.getMessage());
        }
        assertTrue(messages.toString().contains("did not provide a valid signature"), messages.toString());
    }
}
