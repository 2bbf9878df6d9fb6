/*
 * Writes a PKCS#12 token holding one key per given subject, then checks how MacosSigner picks
 * Apple identities from it after unlock. With mixed subjects, each Apple kind maps to the key
 * whose subject names it, and a kind with no key fails. With only an unrelated key, unlock fails
 * unless the constructor's last flag is true, in which case that key serves as the identity.
 */
package com.install4j.codesign;

import com.install4j.codesigning.SigningTestKeys;
import com.install4j.config.settings.CertificateSource;
import com.install4j.launcher.Logger;
import com.install4j.security.Pkcs11Exception;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Apple identities on a token of the PKCS#11 stand-in (a PKCS#12 file with the PIN as password).
 */
class MacosSignerTest {
    @TempDir
    File dir;

    @Test
    void takesOneKeyPerAppleKind() throws Exception {
        File token = writeToken("CN=other", "CN=3rd Party Mac Developer Installer: A (1)", "CN=Developer ID Application: A (1)");
        MacosSigner signer = new MacosSigner(token, 0, CertificateSource.STORE, null, "", false, false);
        signer.unlock("1234", Logger.NO_OP_LOGGER);

        assertEquals("CN=Developer ID Application: A (1)", subject(signer, AppleCertificateKind.DEVELOPER_ID));
        assertEquals("CN=3rd Party Mac Developer Installer: A (1)", subject(signer, AppleCertificateKind.THIRD_PARTY_MAC_DEVELOPER_INSTALLER));
        // No key names a distribution certificate, so this kind has no match.
        assertThrows(Exception.class, () -> signer.findIdentity(AppleCertificateKind.DISTRIBUTION));
    }

    @Test
    void otherKeysOnlyWithFallback() throws Exception {
        File token = writeToken("CN=other");
        MacosSigner strict = new MacosSigner(token, 0, CertificateSource.STORE, null, "", false, false);
        // The strict signer already refuses the token at unlock, since none of its keys is an
        // Apple one.
        assertThrows(Pkcs11Exception.class, () -> strict.unlock("1234", Logger.NO_OP_LOGGER));

        MacosSigner fallback = new MacosSigner(token, 0, CertificateSource.STORE, null, "", false, true);
        fallback.unlock("1234", Logger.NO_OP_LOGGER);
        assertEquals("CN=other", subject(fallback, AppleCertificateKind.DEVELOPER_ID));
        // Called with the same file, slot 0, null and "" as the constructor, the result follows
        // the last argument: true here, false below.
        assertTrue(fallback.signIfMatching(null, token, 0, null, "", true));
        assertFalse(fallback.signIfMatching(null, token, 0, null, "", false));
    }

    private static String subject(MacosSigner signer, AppleCertificateKind kind) throws Exception {
        // getName() gives the RFC 2253 form, which for a lone CN is the subject string as written.
        return signer.findIdentity(kind).getCertificates().getFirst().getSubjectX500Principal().getName();
    }

    /**
     * Each key gets its own directory because writeKeys writes key.der under a fixed name, which
     * is read back at once. The key entries and the store share 1234 as password, matching
     * unlock("1234"). Aliases k0, k1 and so on follow the order of subjects.
     */
    private File writeToken(String... subjects) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null);
        for (int i = 0; i < subjects.length; i++) {
            File keyDir = new File(dir, "k" + i);
            keyDir.mkdir();
            Certificate certificate = SigningTestKeys.writeKeys(keyDir, subjects[i]);
            keyStore.setKeyEntry("k" + i, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(new File(keyDir, "key.der").toPath()))),
                    "1234".toCharArray(), new Certificate[]{certificate});
        }
        File token = new File(dir, "token.p12");
        try (FileOutputStream out = new FileOutputStream(token)) {
            keyStore.store(out, "1234".toCharArray());
        }
        return token;
    }
}
