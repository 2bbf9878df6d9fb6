package com.install4j.codesigning;

import com.install4j.launcher.Logger;
import com.install4j.security.DigestType;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;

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
        X509Certificate certificate = SigningTestKeys.writeKeys(dir, "CN=Test Signer");

        new OleSigner(SigningTestKeys.unlockedStore(dir), DigestType.SHA2, false, null, Logger.NO_OP_LOGGER, false).signFile(msi, "Test", streamSign, Logger.NO_OP_LOGGER, null);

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
