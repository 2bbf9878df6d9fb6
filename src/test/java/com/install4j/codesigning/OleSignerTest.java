package com.install4j.codesigning;

import com.install4j.launcher.Logger;
import com.install4j.security.DigestType;
import com.install4j.signing.WindowsPkcs12KeyStore;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

class OleSignerTest {
    @TempDir
    File dir;

    /**
     * Streams are hashed in the order of their UTF-16LE names ("B", storage "C", "a"), each
     * storage followed by its class id.
     */
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void signsMsiStreamsInNameOrder(boolean streamSign) throws Exception {
        File msi = new File(dir, "test.msi");
        try (POIFSFileSystem poifs = new POIFSFileSystem()) {
            poifs.createDocument(new ByteArrayInputStream(new byte[]{1, 2}), "a");
            poifs.createDocument(new ByteArrayInputStream(new byte[]{3}), "B");
            DirectoryEntry storage = poifs.getRoot().createDirectory("C");
            storage.createDocument("x", new ByteArrayInputStream(new byte[]{4, 5, 6}));
            try (FileOutputStream out = new FileOutputStream(msi)) {
                poifs.writeFilesystem(out);
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Test Signer");
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        File keyStoreFile = new File(dir, "key.p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null);
        keyStore.setKeyEntry("signer", keyPair.getPrivate(), "secret".toCharArray(), new Certificate[]{certificate});
        try (FileOutputStream out = new FileOutputStream(keyStoreFile)) {
            keyStore.store(out, "secret".toCharArray());
        }
        WindowsPkcs12KeyStore chain = new WindowsPkcs12KeyStore(keyStoreFile);
        chain.unlock("secret", Logger.NO_OP_LOGGER);

        new OleSigner(chain, DigestType.SHA2, false, null, Logger.NO_OP_LOGGER, false).signFile(msi, "Test", streamSign, Logger.NO_OP_LOGGER, null);

        byte[] signature;
        try (POIFSFileSystem poifs = new POIFSFileSystem(msi, true)) {
            signature = new DocumentInputStream((DocumentEntry) poifs.getRoot().getEntry("\u0005DigitalSignature")).readAllBytes();
        }
        CMSSignedData signedData = new CMSSignedData(signature);
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(new byte[]{3, 4, 5, 6});
        digest.update(new byte[16]);
        digest.update(new byte[]{1, 2});
        digest.update(new byte[16]);
        byte[] content = (byte[]) signedData.getSignedContent().getContent();
        assertArrayEquals(digest.digest(), Arrays.copyOfRange(content, content.length - 32, content.length));
    }
}
