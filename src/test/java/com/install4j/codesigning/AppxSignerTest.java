/*
 * Signs an MSIX package and a code integrity catalog with the test keys and checks the CMS output
 * with Bouncy Castle. The package test builds a three-entry zip and signs it in place against a
 * local timestamp server. It then reads AppxSignature.p7x back, verifies the signer and looks
 * inside the signed content for a digest of the zip bytes ahead of the signature entry.
 */
package com.install4j.codesigning;

import com.install4j.launcher.Logger;
import com.install4j.msix.SignatureBuilder;
import com.install4j.security.DigestType;
import com.install4j.security.SignerConfig;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.TimestampServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class AppxSignerTest {
    @TempDir
    File dir;

    @Test
    void signsPackageWithRfc3161Timestamp() throws Exception {
        File msix = new File(dir, "test.msix");
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(msix)) {
            for (String name : new String[]{"AppxManifest.xml", "AppxBlockMap.xml", "[Content_Types].xml"}) {
                zip.putArchiveEntry(new ZipArchiveEntry(name));
                // Each entry gets a tiny body built from its name length, for example <16/> for
                // AppxManifest.xml.
                zip.write(("<" + name.length() + "/>").getBytes(StandardCharsets.UTF_8));
                zip.closeArchiveEntry();
            }
        }
        // Kept so the unsigned prefix can be hashed later.
        byte[] unsigned = Files.readAllBytes(msix.toPath());
        X509Certificate certificate = SigningTestKeys.writeKeys(dir, "CN=Test Signer");

        try (TimestampServer server = new TimestampServer(0)) {
            new AppxSigner(SigningTestKeys.unlockedStore(dir), DigestType.SHA2, false, new SignerConfig(server.getUrl("rfc3161"), 10, 1), Logger.NO_OP_LOGGER, false).sign(msix);
        }

        byte[] p7x;
        long signatureOffset;
        try (ZipFile zipFile = ZipFile.builder().setFile(msix).get()) {
            ZipArchiveEntry entry = zipFile.getEntry("AppxSignature.p7x");
            p7x = zipFile.getInputStream(entry).readAllBytes();
            signatureOffset = entry.getLocalHeaderOffset();
        }
        // The p7x entry is a 4-byte PKCX prefix followed by DER-encoded CMS.
        assertArrayEquals("PKCX".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(p7x, 4));
        CMSSignedData signedData = new CMSSignedData(Arrays.copyOfRange(p7x, 4, p7x.length));
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        // An unsigned attribute with this OID must be present after timestamping.
        assertNotNull(signer.getUnsignedAttributes().get(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.3.3.1")));
        byte[] content = signedData.toASN1Structure().getContent().toASN1Primitive().getEncoded();
        // The signed file's bytes before the signature entry are expected to equal the unsigned
        // file's first signatureOffset bytes. Their SHA-256 is therefore taken from the unsigned
        // copy and must appear in the signed content.
        byte[] headerDigest = MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(unsigned, (int) signatureOffset));
        // indexOf returns -1 when the digest is absent. The digest follows the DER header, so it
        // can't start at 0 either.
        assertTrue(indexOf(content, headerDigest) > 0);
    }

    @Test
    void signsCodeIntegrityCatalog() throws Exception {
        X509Certificate certificate = SigningTestKeys.writeKeys(dir, "CN=Test Signer");

        // sign() returns bare DER CMS bytes without a prefix, so they parse directly as
        // CMSSignedData.
        byte[] catalog = new SignatureBuilder(SigningTestKeys.unlockedStore(dir), DigestType.SHA2, false, Logger.NO_OP_LOGGER, false).sign();

        CMSSignedData signedData = new CMSSignedData(catalog);
        assertEquals("1.3.6.1.4.1.311.10.1", signedData.getSignedContentTypeOID());
        assertTrue(signedData.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
    }

    private static int indexOf(byte[] array, byte[] part) {
        // A simple scan for the first occurrence of part. Returns -1 when absent and 0 for an
        // empty part.
        for (int i = 0; i + part.length <= array.length; i++) {
            if (Arrays.equals(array, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        return -1;
    }
}
