/*
 * Signs hand-built Mach-O images with CodeSigner and parses the result with its own reader.
 * machO() and segment() write a minimal 64-bit executable. checkSignature() walks its load
 * commands, checks where the signature sits and recomputes every page hash, and blob() picks blobs
 * out of the superblob by type. One test signs a single-architecture file without a key, twice.
 * The other signs a two-architecture file with a key, entitlements and a timestamp, and checks
 * each slice, including the CMS signature over the code directory.
 */
package com.install4j.codesign;

import com.install4j.codesigning.SigningTestKeys;
import com.install4j.f.a.signature.CodeDirectory;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;
import com.install4j.security.DigestType;
import com.install4j.security.SignerConfig;
import com.install4j.signing.macos.MacPkcs12KeyStore;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.TimestampServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CodeSignerTest {
    /**
     * File offset of __LINKEDIT, one 4096-byte page in, so __TEXT fills exactly the first page.
     */
    private static final int LINKEDIT_OFFSET = 0x1000;

    @TempDir
    File dir;

    @Test
    void signsThinFileAdHocAndAgainInPlace() throws Exception {
        File file = new File(dir, "tool");
        Files.write(file.toPath(), machO(0x01000007).array());
        CodeSigner signer = new CodeSigner(null, List.of(DigestType.SHA2), DigestType.SHA2, null, false, false, "com.example.tool", null,
                CodeDirectory.CodeDirectoryFeature.EXEC_SEGMENT, false, Logger.NO_OP_LOGGER, (key, value) -> value);
        signer.setIdentifier("com.example.tool");
        signer.sign(file);
        long length = file.length();
        // A second signing must replace the first signature rather than add one, so the file
        // length stays the same.
        signer.sign(file);

        assertEquals(length, file.length());
        // SHA2 is the only digest, so the primary code directory must hold SHA-256 page hashes,
        // checked as hash type 2.
        ByteBuffer superBlob = checkSignature(ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN), 2);
        ByteBuffer codeDirectory = blob(superBlob, 0);
        assertEquals(2, codeDirectory.getInt(12) & 2);
        // The identifier is stored NUL-terminated inside the code directory.
        assertTrue(new String(codeDirectory.array(), StandardCharsets.UTF_8).contains("com.example.tool\0"));
        // Without a key there is no blob of type 0x10000, which is the blob the keyed test parses
        // as CMS.
        assertNull(blob(superBlob, 0x10000));
    }

    @Test
    void signsUniversalFileWithKeyAndEntitlements() throws Exception {
        File file = new File(dir, "app");
        ByteBuffer x86 = machO(0x01000007);
        ByteBuffer arm = machO(0x0100000c);
        // The fat header is written big-endian, the ByteBuffer default, followed by one 20-byte
        // entry per slice: CPU type, subtype, offset, size and alignment. The slices sit at 0x4000
        // and 0x8000 in a 0xC000-byte file, and each is 0x1020 bytes, so both fit.
        ByteBuffer fat = ByteBuffer.allocate(0x4000 + 0x8000);
        fat.putInt(0xcafebabe).putInt(2);
        fat.putInt(0x01000007).putInt(3).putInt(0x4000).putInt(x86.capacity()).putInt(14);
        fat.putInt(0x0100000c).putInt(0).putInt(0x8000).putInt(arm.capacity()).putInt(14);
        fat.put(0x4000, x86.array()).put(0x8000, arm.array());
        Files.write(file.toPath(), fat.array());
        File entitlements = new File(dir, "entitlements.plist");
        Files.writeString(entitlements.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>com.apple.security.get-task-allow</key><true/></dict></plist>");

        X509Certificate certificate = SigningTestKeys.writeKeys(dir, "CN=Developer ID Application: Test (TEAM123456), OU=TEAM123456");
        // The keystore reads key.p12 from the same directory that writeKeys filled. The subject
        // marks a Developer ID Application certificate, so DISTRIBUTION finds nothing.
        MacPkcs12KeyStore keyStore = new MacPkcs12KeyStore(new File(dir, "key.p12"), false);
        keyStore.unlock("secret", Logger.NO_OP_LOGGER);
        SigningKeyHolder keyHolder = keyStore.findIdentity(AppleCertificateKind.DEVELOPER_ID);
        assertThrows(BuildException.class, () -> keyStore.findIdentity(AppleCertificateKind.DISTRIBUTION));
        try (TimestampServer server = new TimestampServer(0)) {
            CodeSigner signer = new CodeSigner(keyHolder, List.of(DigestType.SHA1, DigestType.SHA2), DigestType.SHA2, new SignerConfig(server.getUrl("rfc3161"), 10, 1),
                    true, false, "com.example.app", null, CodeDirectory.CodeDirectoryFeature.EXEC_SEGMENT, false, Logger.NO_OP_LOGGER, (key, value) -> value);
            signer.loadEntitlements(entitlements);
            signer.sign(file);
        }

        ByteBuffer signed = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        // Reads the fat header again, because the signed file may place slices elsewhere. The arch
        // count is at offset 4; for slice i the offset is at 16 + 20·i and the size at 20 + 20·i.
        assertEquals(2, signed.getInt(4));
        for (int i = 0; i < 2; i++) {
            ByteBuffer slice = ByteBuffer.wrap(Arrays.copyOfRange(signed.array(), signed.getInt(16 + i * 20), signed.getInt(16 + i * 20) + signed.getInt(20 + i * 20))).order(ByteOrder.LITTLE_ENDIAN);
            // Here the primary code directory is expected to use SHA-1, hash type 1, even though
            // SHA-256 is requested too.
            ByteBuffer superBlob = checkSignature(slice, 1);
            ByteBuffer codeDirectory = blob(superBlob, 0);
            ByteBuffer entitlementsBlob = blob(superBlob, 5);
            assertTrue(new String(entitlementsBlob.array(), StandardCharsets.UTF_8).contains("get-task-allow"));
            int hashOffset = codeDirectory.getInt(16);
            // Special slots lie before hashOffset, 20 bytes each for SHA-1. Slot 5 matches the
            // entitlements blob type, so its hash sits from hashOffset − 100 to hashOffset − 80.
            assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(entitlementsBlob.array()), Arrays.copyOfRange(codeDirectory.array(), hashOffset - 5 * 20, hashOffset - 4 * 20));
            assertNotNull(blob(superBlob, 0x1000));
            // The first 8 bytes of the CMS blob are its blob header, whose length blob() reads at
            // +4, so the DER data starts at offset 8. The code directory itself is passed in as
            // the detached signed content.
            CMSSignedData signature = new CMSSignedData(new CMSProcessableByteArray(codeDirectory.array()), Arrays.copyOfRange(blob(superBlob, 0x10000).array(), 8, blob(superBlob, 0x10000).capacity()));
            SignerInformation signerInformation = signature.getSignerInfos().getSigners().iterator().next();
            assertTrue(signerInformation.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
            // The timestamp server's token must be attached as an unsigned attribute of the
            // signer.
            assertNotNull(signerInformation.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
        }
    }

    /**
     * A 64-bit executable with a __TEXT segment over the first page and a 32-byte __LINKEDIT.
     */
    private static ByteBuffer machO(int cpuType) {
        // The header is eight ints, 32 bytes, so the two 72-byte segment commands follow at offset
        // 32. Its fifth and sixth ints give their count (2) and total size (144).
        ByteBuffer b = ByteBuffer.allocate(LINKEDIT_OFFSET + 32).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0xfeedfacf).putInt(cpuType).putInt(3).putInt(2).putInt(2).putInt(2 * 72).putInt(0x200000).putInt(0);
        segment(b, "__TEXT", 0x100000000L, 0, LINKEDIT_OFFSET, 5);
        segment(b, "__LINKEDIT", 0x100001000L, LINKEDIT_OFFSET, 32, 1);
        // Fills __LINKEDIT with a byte counter so its page hash differs from that of the zeroed
        // padding in __TEXT.
        for (int i = LINKEDIT_OFFSET; i < b.capacity(); i++) {
            b.put(i, (byte) i);
        }
        return b;
    }

    private static void segment(ByteBuffer b, String name, long vmAddr, long fileOff, long fileSize, int protection) {
        // Each command is 72 bytes. It holds the command and size ints, a zero-padded 16-byte
        // name, and four longs: VM address, VM size 0x1000, file offset and file size. Two
        // protection ints and two zero ints follow.
        b.putInt(0x19).putInt(72).put(Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 16));
        b.putLong(vmAddr).putLong(0x1000).putLong(fileOff).putLong(fileSize).putInt(protection).putInt(protection).putInt(0).putInt(0);
    }

    /**
     * Finds LC_CODE_SIGNATURE, checks that the signature closes __LINKEDIT and that the page hashes
     * of the primary code directory (hash type 1 SHA-1, 2 SHA-256) match; returns the superblob.
     */
    private static ByteBuffer checkSignature(ByteBuffer image, int hashType) throws Exception {
        int dataOff = 0;
        int dataSize = 0;
        long linkEditEnd = 0;
        // Walks ncmds load commands (the int at 16) from offset 32, stepping by each command's
        // size at offset + 4.
        for (int i = 0, offset = 32; i < image.getInt(16); i++, offset += image.getInt(offset + 4)) {
            if (image.getInt(offset) == 0x1d) {
                dataOff = image.getInt(offset + 8);
                dataSize = image.getInt(offset + 12);
            } else if (image.getInt(offset) == 0x19 && image.get(offset + 10) == 'L') {
                linkEditEnd = image.getLong(offset + 40) + image.getLong(offset + 48);
            }
        }
        // The signature must be the last thing in the file, and __LINKEDIT must grow to cover it.
        assertEquals(image.capacity(), dataOff + dataSize);
        assertEquals(image.capacity(), linkEditEnd);
        ByteBuffer superBlob = ByteBuffer.wrap(Arrays.copyOfRange(image.array(), dataOff, dataOff + dataSize));
        assertEquals(0xfade0cc0, superBlob.getInt(0));
        ByteBuffer codeDirectory = blob(superBlob, 0);
        // The code limit at offset 32 must equal dataOff, so everything before the signature is
        // hashed.
        assertEquals(dataOff, codeDirectory.getInt(32));
        assertEquals(hashType, codeDirectory.get(37));
        MessageDigest digest = MessageDigest.getInstance(hashType == 2 ? "SHA-256" : "SHA-1");
        int hashSize = codeDirectory.get(36);
        // The page size is 1 << byte 39. With a shift of 12, page 0 covers bytes 0 to 4095, and
        // Math.min cuts the last page short at dataOff.
        for (int page = 0; page < codeDirectory.getInt(28); page++) {
            int end = Math.min(dataOff, (page + 1) << codeDirectory.get(39));
            byte[] expected = digest.digest(Arrays.copyOfRange(image.array(), page << codeDirectory.get(39), end));
            // Page hashes start at the hash offset (the int at 16) and take hashSize bytes each.
            int at = codeDirectory.getInt(16) + page * hashSize;
            assertArrayEquals(expected, Arrays.copyOfRange(codeDirectory.array(), at, at + hashSize));
        }
        return superBlob;
    }

    private static ByteBuffer blob(ByteBuffer superBlob, int type) {
        // The int at 8 is the blob count, and 8-byte index entries of type and offset start at 12.
        // Each blob's length is read at its offset + 4. Returns null when no blob has the
        // requested type.
        for (int i = 0; i < superBlob.getInt(8); i++) {
            if (superBlob.getInt(12 + i * 8) == type) {
                int offset = superBlob.getInt(16 + i * 8);
                return ByteBuffer.wrap(Arrays.copyOfRange(superBlob.array(), offset, offset + superBlob.getInt(offset + 4)));
            }
        }
        return null;
    }
}
