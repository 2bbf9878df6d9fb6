package com.install4j.codesigning;

import com.install4j.codesigning.windows.CmsSigner;
import com.install4j.launcher.Logger;
import com.install4j.security.DigestType;
import com.install4j.security.Pkcs11Exception;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

public class CommandSignerTest {
    @TempDir
    File dir;

    @Test
    void runsTheCommandOncePerSignature() throws Exception {
        X509Certificate certificate = writeKeyAndCertificate(dir);
        CommandSigner commandSigner = new CommandSigner(new File(dir, "cert.der"), command(new File(dir, "key.der").getPath(), "single"), false, dir, (option, value) -> value, () -> Logger.NO_OP_LOGGER);

        byte[] signature = new CmsSigner(commandSigner, DigestType.SHA2, false, null, Logger.NO_OP_LOGGER, false)
                .signHash(new byte[32], IndirectDataContent.PackageType.PE, null);

        assertTrue(new CMSSignedData(signature).getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
    }

    @Test
    void rejectsAnInvalidSignatureFromTheCommand() throws Exception {
        writeKeyAndCertificate(dir);
        CommandSigner commandSigner = new CommandSigner(new File(dir, "cert.der"), command(new File(dir, "key.der").getPath(), "garbage"), false, dir, (option, value) -> value, () -> Logger.NO_OP_LOGGER);

        Pkcs11Exception e = assertThrows(Pkcs11Exception.class, () -> new CmsSigner(commandSigner, DigestType.SHA2, false, null, Logger.NO_OP_LOGGER, false)
                .signHash(new byte[32], IndirectDataContent.PackageType.PE, null));
        StringBuilder messages = new StringBuilder();
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            messages.append(cause.getMessage());
        }
        assertTrue(messages.toString().contains("did not provide a valid signature"), messages.toString());
    }

    /**
     * Runs SigningCommand with a key written by writeKeyAndCertificate.
     */
    public static String command(String keyPath, String mode) throws Exception {
        return "\"" + System.getProperty("java.home") + "/bin/java\" -cp \"" + new File(SigningCommand.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + "\" " + SigningCommand.class.getName() + " \"" + keyPath + "\" " + mode;
    }

    /**
     * Writes cert.der and key.der (PKCS#8) of a new self-signed RSA key to the directory.
     */
    public static X509Certificate writeKeyAndCertificate(File dir) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Command Signer");
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        Files.write(new File(dir, "cert.der").toPath(), certificate.getEncoded());
        Files.write(new File(dir, "key.der").toPath(), keyPair.getPrivate().getEncoded());
        return certificate;
    }

    /**
     * A signing command on the JDK alone: it gets SHA-256 digests and answers PKCS#1 signatures over
     * their DigestInfo. Mode "single" signs stdin once, "batch" reads length-prefixed digests until
     * a zero length, "garbage" answers random bytes.
     */
    public static class SigningCommand {
        public static void main(String[] args) throws Exception {
            Signature signature = Signature.getInstance("NONEwithRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(new File(args[0]).toPath()))));
            DataInputStream in = new DataInputStream(System.in);
            DataOutputStream out = new DataOutputStream(System.out);
            if (args[1].equals("batch")) {
                for (int length = in.readInt(); length > 0; length = in.readInt()) {
                    byte[] bytes = sign(signature, in.readNBytes(length));
                    out.writeInt(bytes.length);
                    out.write(bytes);
                    out.flush();
                }
            } else {
                byte[] bytes = sign(signature, in.readAllBytes());
                out.write(args[1].equals("garbage") ? new byte[bytes.length] : bytes);
                out.flush();
            }
        }

        private static byte[] sign(Signature signature, byte[] digest) throws Exception {
            signature.update(new byte[]{0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20});
            signature.update(digest);
            return signature.sign();
        }
    }
}
