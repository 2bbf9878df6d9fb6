/*
 * Writes the MSI template for x64 and signs it with a timestamp from a local server, in both
 * signing modes. The external osslsigncode tool then verifies the result against PEM copies of the
 * signing and timestamp certificates. The test needs osslsigncode on the PATH, and its merged
 * output becomes the failure message.
 */
package com.install4j.codesigning;

import com.install4j.launcher.Logger;
import com.install4j.msi.MsiTemplate;
import com.install4j.security.DigestType;
import com.install4j.security.SignerConfig;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import standin.TimestampServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

class OleSignerTest {
    @TempDir
    File dir;

    /**
     * The build's MSI template, signed with a timestamp, in memory and in place: osslsigncode
     * reads it and checks the digest of its streams, the signature and the timestamp.
     */
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void osslsigncodeVerifiesASignedMsi(boolean streamSign) throws Exception {
        File msi = new File(dir, "test.msi");
        MsiTemplate.write(msi, "x64");
        X509Certificate certificate = SigningTestKeys.writeKeys(dir, "CN=Test Signer");
        try (TimestampServer server = new TimestampServer(0)) {
            new OleSigner(SigningTestKeys.unlockedStore(dir), DigestType.SHA2, false, new SignerConfig(server.getUrl("authenticode"), 10, 1), Logger.NO_OP_LOGGER, false)
                    .signFile(msi, "Test", streamSign, Logger.NO_OP_LOGGER, null);
            writePem("ca.pem", certificate);
            // Written inside the try block because the server's certificate is taken while the
            // server is still open.
            writePem("tsa.pem", server.getCertificate());
        }
        Process process = new ProcessBuilder("osslsigncode", "verify", "-in", msi.getPath(), "-CAfile", new File(dir, "ca.pem").getPath(),
                "-TSA-CAfile", new File(dir, "tsa.pem").getPath()).redirectErrorStream(true).start();
        // The output is read fully before waitFor, so a full pipe can't stall the tool.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        // The leading newline stops the second check from matching inside the timestamp line,
        // which also ends in "Signature verification: ok".
        assertTrue(output.contains("Timestamp Server Signature verification: ok\n") && output.contains("\nSignature verification: ok\n"), output);
    }

    private void writePem(String name, X509Certificate certificate) throws Exception {
        // The MIME encoder wraps base64 at 76 characters per line, as PEM readers expect.
        Files.writeString(new File(dir, name).toPath(), "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n");
    }
}
