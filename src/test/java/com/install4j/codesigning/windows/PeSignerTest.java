/*
 * Signs minimal PE images built in memory and checks the result by parsing the file bytes by hand.
 * writePe writes just enough header fields for the signer. PeSigner is driven either with an
 * unlocked PKCS#12 store, or through its main method with the external batch signing command and a
 * local timestamp server. verifySignedPe then checks where the certificate table sits, the header
 * checksum, the CMS signature and the embedded image digest. Writer and verifier must agree that
 * the PE32+ certificate table entry lies 16 bytes further on than the PE32 one.
 */
package com.install4j.codesigning.windows;

import com.install4j.codesigning.SigningTestKeys;
import com.install4j.launcher.Logger;
import com.install4j.security.DigestType;
import com.install4j.security.SignerConfig;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.TimestampServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class PeSignerTest {
    @TempDir
    File dir;

    @Test
    void signsWithPkcs12KeyWithoutTimestamp() throws Exception {
        X509Certificate certificate = SigningTestKeys.writeKeys(dir, "CN=Test Signer");
        File pe = writePe(true);

        new PeSigner(SigningTestKeys.unlockedStore(dir), DigestType.SHA2, false, new SignerConfig(null, 10, 1), Logger.NO_OP_LOGGER, false).sign(pe);

        SignerInformation signer = verifySignedPe(pe, true, certificate);
        // Without a timestamp, the signer info carries no unsigned attributes at all.
        assertNull(signer.getUnsignedAttributes());
    }

    @Test
    void mainSignsThroughBatchCommandWithTimestamp() throws Exception {
        X509Certificate certificate = SigningTestKeys.writeKeys(dir, "CN=Test Signer");
        File pe = writePe(false);
        try (TimestampServer server = new TimestampServer(0)) {
            // The timestamp URL is passed as a system property and cleared in finally, so later
            // tests do not pick it up. The server is closed by the try.
            System.setProperty("install4j.timestampUrl", server.getUrl("authenticode"));
            // main takes the certificate file, the signing command line and the PE path. Batch
            // mode makes the command answer each digest as a length-prefixed frame.
            PeSigner.main(new String[]{new File(dir, "cert.der").getPath(), SigningTestKeys.command(dir, "batch"), pe.getPath()});
        } finally {
            System.clearProperty("install4j.timestampUrl");
        }

        SignerInformation signer = verifySignedPe(pe, false, certificate);
        // The timestamp reply is stored as a countersignature among the unsigned attributes.
        assertNotNull(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.pkcs_9_at_counterSignature));
    }

    @Test
    void signingAgainReplacesTheOldSignature() throws Exception {
        X509Certificate certificate = SigningTestKeys.writeKeys(dir, "CN=Test Signer");
        File pe = writePe(false);
        PeSigner signer = new PeSigner(SigningTestKeys.unlockedStore(dir), DigestType.SHA2, false, null, Logger.NO_OP_LOGGER, false);
        signer.sign(pe);
        // Signing a second time must replace the existing certificate table rather than append
        // another one, so the file length must not change.
        long length = pe.length();
        signer.sign(pe);
        assertEquals(length, pe.length());
        verifySignedPe(pe, false, certificate);
    }

    /**
     * A headerless PE image of 1001 bytes, so signing must pad it.
     */
    private File writePe(boolean pe32Plus) throws Exception {
        // 1001 is not a multiple of 8, so the signer must pad the image to 1008 bytes before it
        // appends the certificate table. verifySignedPe checks that offset.
        ByteBuffer b = ByteBuffer.allocate(1001).order(ByteOrder.LITTLE_ENDIAN);
        // The header offset stored at 0x3c points to 0x80, where the header signature is written.
        // All later offsets here and in verifySignedPe are fixed relative to that position.
        b.putShort(0, (short) 0x5a4d).putInt(0x3c, 0x80).putInt(0x80, 0x4550);
        b.putShort(0x84, (short) (pe32Plus ? 0x8664 : 0x14c)).putShort(0x94, (short) (pe32Plus ? 240 : 224)).putShort(0x96, (short) 0x102);
        b.putShort(0x98, (short) (pe32Plus ? 0x20b : 0x10b));
        // The optional header starts at 0x98. The last field written is the number of data
        // directory entries, which lies 16 bytes further on for PE32+ because its optional header
        // is wider.
        b.putInt(0x98 + 60, 0x200).putInt(0x98 + 56, 0x1000).putInt(0x98 + (pe32Plus ? 108 : 92), 16);
        File file = new File(dir, pe32Plus ? "test64.exe" : "test.exe");
        Files.write(file.toPath(), b.array());
        return file;
    }

    private static SignerInformation verifySignedPe(File pe, boolean pe32Plus, X509Certificate certificate) throws Exception {
        byte[] bytes = Files.readAllBytes(pe.toPath());
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The checksum field lies 88 bytes after the header signature, which is 64 bytes into the
        // optional header.
        int checksumOffset = 0x80 + 88;
        // This is the certificate table entry of the data directory: 152 bytes after the signature
        // for PE32, and 16 bytes more for PE32+.
        int tableEntry = 0x80 + 152 + (pe32Plus ? 16 : 0);
        int tableOffset = b.getInt(tableEntry);
        // This is 1001 rounded up to the next multiple of 8.
        assertEquals(1008, tableOffset);
        // The entry's size must reach exactly to the end of the file, so nothing may follow the
        // table.
        assertEquals(bytes.length - tableOffset, b.getInt(tableEntry + 4));
        assertEquals(0x00020200, b.getInt(tableOffset + 4));
        assertEquals(checksum(bytes, checksumOffset), b.getInt(checksumOffset) & 0xffffffffL);

        // The first word at the table offset is the table's total length. The CMS data starts 8
        // bytes in, after that length and the following header word.
        CMSSignedData signedData = new CMSSignedData(Arrays.copyOfRange(bytes, tableOffset + 8, tableOffset + b.getInt(tableOffset)));
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));

        // Recomputes the image hash over everything before the table, skipping the 4-byte checksum
        // and the 8-byte table entry, because both of these change when the signature is added.
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        digest.update(bytes, 0, checksumOffset);
        digest.update(bytes, checksumOffset + 4, tableEntry - checksumOffset - 4);
        digest.update(bytes, tableEntry + 8, tableOffset - tableEntry - 8);
        byte[] content = (byte[]) signedData.getSignedContent().getContent();
        byte[] expected = digest.digest();
        // The signed content must end with the 32-byte SHA-256 of the image.
        assertArrayEquals(expected, Arrays.copyOfRange(content, content.length - 32, content.length));
        return signer;
    }

    /**
     * Sums the file as little-endian 16-bit words with end-around carry, skipping the two words of
     * the checksum field; an odd last byte counts as a word with a zero high byte. The result is
     * folded once more and the file length is added to give the stored value. For example, a
     * running sum of 0x1fffe folds to 0xfffe + 1 = 0xffff.
     */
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
