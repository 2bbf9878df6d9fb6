/*
 * Generates throwaway RSA signing material for the signing tests and provides an external signing
 * program that signs with it. writeKeys must run first on a directory, because unlockedStore opens
 * the key.p12 it writes and command points the program at its key.der; all three rely on the same
 * directory, alias and password. The program reads digests from stdin and writes raw RSA
 * signatures to stdout, either once or as framed replies in a loop. This lets tests drive a
 * command-based signer as well as a key store.
 */
package com.install4j.codesigning;

import com.install4j.launcher.Logger;
import com.install4j.signing.WindowsPkcs12KeyStore;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

/**
 * Test keys: a self-signed RSA certificate written as cert.der, its key as key.der (PKCS#8) and
 * both as key.p12 (alias "signer", password "secret"); and a signing command that uses key.der.
 */
public final class SigningTestKeys {

    public static X509Certificate writeKeys(File dir, String subject) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit keys. The certificate, key.der and key.p12 all come from this one pair, so a
        // signature made through any of the three files verifies against the returned certificate.
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name(subject);
        // The certificate is self-signed: the subject is also the issuer, and the pair's own
        // private key signs it. It is valid from one day before to one day after now (86400000 ms
        // each way), so small clock differences at use time do not matter. The serial is always 1.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        Files.write(new File(dir, "cert.der").toPath(), certificate.getEncoded());
        Files.write(new File(dir, "key.der").toPath(), keyPair.getPrivate().getEncoded());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store, which must exist before setKeyEntry accepts an
        // entry.
        keyStore.load(null);
        keyStore.setKeyEntry("signer", keyPair.getPrivate(), "secret".toCharArray(), new Certificate[]{certificate});
        try (FileOutputStream out = new FileOutputStream(new File(dir, "key.p12"))) {
            keyStore.store(out, "secret".toCharArray());
        }
        return certificate;
    }

    public static WindowsPkcs12KeyStore unlockedStore(File dir) throws Exception {
        WindowsPkcs12KeyStore store = new WindowsPkcs12KeyStore(new File(dir, "key.p12"));
        // The store must be unlocked before a signer can use it. The password is the one writeKeys
        // stored the file with.
        store.unlock("secret", Logger.NO_OP_LOGGER);
        return store;
    }

    /**
     * The command line that runs SigningCommand in the given mode with key.der of the directory.
     */
    public static String command(File dir, String mode) throws Exception {
        // Runs the nested class with the current JVM, and takes the classpath from the code
        // location that holds SigningCommand, so the child process sees the same compiled test
        // classes. Paths are quoted so spaces survive, and mode is appended unquoted.
        return "\"" + System.getProperty("java.home") + "/bin/java\" -cp \"" + new File(SigningCommand.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + "\" " + SigningCommand.class.getName() + " \"" + new File(dir, "key.der") + "\" " + mode;
    }

    /**
     * A signing command on the JDK alone: it gets SHA-256 digests and answers PKCS#1 signatures over
     * their DigestInfo. Mode "single" signs stdin once, "batch" reads length-prefixed digests until
     * a zero length, "garbage" answers zero bytes.
     */
    public static class SigningCommand {
        public static void main(String[] args) throws Exception {
            Signature signature = Signature.getInstance("NONEwithRSA");
            // args[0] is the path of the PKCS#8 key.der, and args[1] is the mode.
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(new File(args[0]).toPath()))));
            DataInputStream in = new DataInputStream(System.in);
            DataOutputStream out = new DataOutputStream(System.out);
            if (args[1].equals("batch")) {
                // Each request frame is a 4-byte big-endian length followed by that many digest
                // bytes; a length of zero or less ends the loop. Each reply is framed the same way
                // and flushed at once, so the caller can read it before sending the next digest.
                for (int length = in.readInt(); length > 0; length = in.readInt()) {
                    byte[] bytes = sign(signature, in.readNBytes(length));
                    out.writeInt(bytes.length);
                    out.write(bytes);
                    out.flush();
                }
            } else {
                // Every mode other than batch reads stdin to its end, so the caller must close its
                // side before any reply comes.
                byte[] bytes = sign(signature, in.readAllBytes());
                // In garbage mode the reply is an all-zero array of the right length: its size is
                // valid, but it cannot verify.
                out.write(args[1].equals("garbage") ? new byte[bytes.length] : bytes);
                out.flush();
            }
        }

        private static byte[] sign(Signature signature, byte[] digest) throws Exception {
            // NONEwithRSA pads and signs exactly the bytes it is given without hashing them, so
            // the fixed prefix must be fed before the digest. sign() resets the object, which lets
            // the batch loop reuse it for every digest.
            signature.update(new byte[]{0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20});
            signature.update(digest);
            return signature.sign();
        }
    }
}
