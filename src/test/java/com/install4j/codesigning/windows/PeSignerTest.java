package com.install4j.codesigning.windows;

import com.install4j.codesigning.CommandSignerTest;
import com.install4j.launcher.Logger;
import com.install4j.security.DigestType;
import com.install4j.security.SignerConfig;
import com.install4j.signing.WindowsPkcs12KeyStore;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.TimestampServer;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

class PeSignerTest {
    @TempDir
    File dir;

    static KeyPair keyPair;
    static X509Certificate certificate;

    @Test
    void signsWithPkcs12KeyWithoutTimestamp() throws Exception {
        File pe = writePe(true);

        new PeSigner(unlockedStore(), DigestType.SHA2, false, new SignerConfig(null, 10, 1), Logger.NO_OP_LOGGER, false).sign(pe);

        SignerInformation signer = verifySignedPe(pe, true, certificate);
        assertNull(signer.getUnsignedAttributes());
    }

    @Test
    void mainSignsThroughBatchCommandWithTimestamp() throws Exception {
        X509Certificate commandCertificate = CommandSignerTest.writeKeyAndCertificate(dir);
        File pe = writePe(false);
        try (TimestampServer server = new TimestampServer(0)) {
            System.setProperty("install4j.timestampUrl", server.getUrl("authenticode"));
            PeSigner.main(new String[]{new File(dir, "cert.der").getPath(), CommandSignerTest.command(new File(dir, "key.der").getPath(), "batch"), pe.getPath()});
        } finally {
            System.clearProperty("install4j.timestampUrl");
        }

        SignerInformation signer = verifySignedPe(pe, false, commandCertificate);
        assertNotNull(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.pkcs_9_at_counterSignature));
    }

    @Test
    void signingAgainReplacesTheOldSignature() throws Exception {
        File pe = writePe(false);
        WindowsPkcs12KeyStore chain = unlockedStore();
        PeSigner signer = new PeSigner(chain, DigestType.SHA2, false, null, Logger.NO_OP_LOGGER, false);
        signer.sign(pe);
        long length = pe.length();
        signer.sign(pe);
        assertEquals(length, pe.length());
        verifySignedPe(pe, false, certificate);
    }

    private WindowsPkcs12KeyStore unlockedStore() throws Exception {
        File keyStoreFile = new File(dir, "key.p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null);
        keyStore.setKeyEntry("signer", keys().getPrivate(), "secret".toCharArray(), new Certificate[]{certificate});
        try (FileOutputStream out = new FileOutputStream(keyStoreFile)) {
            keyStore.store(out, "secret".toCharArray());
        }
        WindowsPkcs12KeyStore chain = new WindowsPkcs12KeyStore(keyStoreFile);
        chain.unlock("secret", Logger.NO_OP_LOGGER);
        return chain;
    }

    private static synchronized KeyPair keys() throws Exception {
        if (keyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=Test Signer");
            certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                    new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), name, keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        }
        return keyPair;
    }

    /**
     * A headerless PE image of 1001 bytes, so signing must pad it.
     */
    private File writePe(boolean pe32Plus) throws Exception {
        keys();
        ByteBuffer b = ByteBuffer.allocate(1001).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(0, (short) 0x5a4d).putInt(0x3c, 0x80).putInt(0x80, 0x4550);
        b.putShort(0x84, (short) (pe32Plus ? 0x8664 : 0x14c)).putShort(0x94, (short) (pe32Plus ? 240 : 224)).putShort(0x96, (short) 0x102);
        b.putShort(0x98, (short) (pe32Plus ? 0x20b : 0x10b));
        b.putInt(0x98 + 60, 0x200).putInt(0x98 + 56, 0x1000).putInt(0x98 + (pe32Plus ? 108 : 92), 16);
        File file = new File(dir, pe32Plus ? "test64.exe" : "test.exe");
        Files.write(file.toPath(), b.array());
        return file;
    }

    private static SignerInformation verifySignedPe(File pe, boolean pe32Plus, X509Certificate certificate) throws Exception {
        byte[] bytes = Files.readAllBytes(pe.toPath());
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int checksumOffset = 0x80 + 88;
        int tableEntry = 0x80 + 152 + (pe32Plus ? 16 : 0);
        int tableOffset = b.getInt(tableEntry);
        assertEquals(1008, tableOffset);
        assertEquals(bytes.length - tableOffset, b.getInt(tableEntry + 4));
        assertEquals(0x00020200, b.getInt(tableOffset + 4));
        assertEquals(checksum(bytes, checksumOffset), b.getInt(checksumOffset) & 0xffffffffL);

        CMSSignedData signedData = new CMSSignedData(Arrays.copyOfRange(bytes, tableOffset + 8, tableOffset + b.getInt(tableOffset)));
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));

        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        digest.update(bytes, 0, checksumOffset);
        digest.update(bytes, checksumOffset + 4, tableEntry - checksumOffset - 4);
        digest.update(bytes, tableEntry + 8, tableOffset - tableEntry - 8);
        byte[] content = (byte[]) signedData.getSignedContent().getContent();
        byte[] expected = digest.digest();
        assertArrayEquals(expected, Arrays.copyOfRange(content, content.length - 32, content.length));
        return signer;
    }

    private static long checksum(byte[] bytes, int checksumOffset) {
        long sum = 0;
        for (int i = 0; i < bytes.length; i += 2) {
            if (i != checksumOffset && i != checksumOffset + 2) {
                sum += (bytes[i] & 0xff) | (i + 1 < bytes.length ? (bytes[i + 1] & 0xff) << 8 : 0);
                sum = (sum & 0xffff) + (sum >> 16);
            }
        }
        return ((sum & 0xffff) + (sum >> 16) & 0xffff) + bytes.length;
    }
}
