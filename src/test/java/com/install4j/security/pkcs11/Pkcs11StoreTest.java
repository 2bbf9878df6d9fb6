/*
 * Builds a token file with two RSA keys and certificates, opens it as a Pkcs11Store that picks a
 * key by label, and checks login and signing. The store starts locked. A wrong PIN makes unlock
 * throw Pkcs11LoginException, and a label missing from the token is reported by unlock with
 * Pkcs11Exception, not by the constructor. A CMS signature made through the store must verify
 * against the certificate of the chosen label.
 */
package com.install4j.security.pkcs11;

import com.install4j.codesigning.SigningTestKeys;
import com.install4j.codesigning.IndirectDataContent;
import com.install4j.codesigning.windows.CmsSigner;
import com.install4j.launcher.Logger;
import com.install4j.security.DigestType;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.Pkcs11LoginException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs against the PKCS#11 stand-in, whose token is a PKCS#12 file with the PIN as password.
 */
class Pkcs11StoreTest {
    @TempDir
    File dir;

    @Test
    void signsWithKeyChosenByLabelAfterLogin() throws Exception {
        File token = new File(dir, "token.p12");
        X509Certificate second = writeToken(token);
        Pkcs11Store store = new Pkcs11Store(token, 0, "second");
        assertTrue(store.isLocked());
        assertThrows(Pkcs11LoginException.class, () -> store.unlock("wrong", Logger.NO_OP_LOGGER));
        store.unlock("1234", Logger.NO_OP_LOGGER);

        // The hashed content does not matter here; the signature only has to verify.
        byte[] signature = new CmsSigner(store, DigestType.SHA2, false, null, Logger.NO_OP_LOGGER, false)
                .signHash(new byte[32], IndirectDataContent.PackageType.PE, null);

        assertEquals(second, store.getCertificates().getFirst());
        // Verifying with the certificate of "second" shows that the label picked that key and not
        // the first one stored.
        assertTrue(new CMSSignedData(signature).getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(second)));
    }

    @Test
    void refusesUnknownKey() throws Exception {
        File token = new File(dir, "token.p12");
        writeToken(token);
        Pkcs11Store store = new Pkcs11Store(token, 0, "third");
        assertThrows(Pkcs11Exception.class, () -> store.unlock("1234", Logger.NO_OP_LOGGER));
    }

    /**
     * Two keys labelled "first" and "second"; returns the certificate of "second".
     */
    private X509Certificate writeToken(File token) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null initialises an empty keystore; setKeyEntry throws on a keystore that
        // was never loaded.
        keyStore.load(null);
        X509Certificate certificate = null;
        for (String label : new String[]{"first", "second"}) {
            // Each label gets its own directory because the private key is read back from key.der
            // in that directory.
            File keyDir = new File(dir, label);
            keyDir.mkdir();
            certificate = SigningTestKeys.writeKeys(keyDir, "CN=" + label);
            keyStore.setKeyEntry(label, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(new File(keyDir, "key.der").toPath()))),
                    "1234".toCharArray(), new Certificate[]{certificate});
        }
        try (FileOutputStream out = new FileOutputStream(token)) {
            keyStore.store(out, "1234".toCharArray());
        }
        // After the loop this is the certificate of "second", the last label.
        return certificate;
    }
}
