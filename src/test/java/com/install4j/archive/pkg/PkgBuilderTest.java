/*
 * Builds macOS flat installer packages with PkgBuilder and parses the resulting xar archive by
 * hand. readXar inflates the table of contents, locates each file in the heap by offset and checks
 * its SHA-1 checksum, and compares the table's own checksum at the start of the heap. The first
 * test unpacks PackageInfo, Distribution, Bom and the gzip cpio Payload. The second checks that a
 * signed package carries a SHA-256 digest of the table of contents followed by an RSA signature
 * that verifies with the installer certificate.
 */
package com.install4j.archive.pkg;

import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.SymlinkArchiveEntry;
import com.install4j.codesign.AppleCertificateKind;
import com.install4j.codesign.CodeSigner2;
import com.install4j.codesigning.SigningTestKeys;
import com.install4j.launcher.Logger;
import com.install4j.security.DigestType;
import com.install4j.signing.macos.MacPkcs12KeyStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PkgBuilderTest {
    @TempDir
    File dir;

    @Test
    void payloadExtractsToTheFiles() throws Exception {
        File launcher = new File(dir, "launcher");
        Files.writeString(launcher.toPath(), "#!/bin/sh\n");
        File pkg = new File(dir, "app.pkg");
        // DigestType.SHA1 selects the checksums that readXar recomputes; no signer is passed.
        PkgBuilder builder = new PkgBuilder(new FileOutputStream(pkg), dir, "My App", "myapp", "com.example.myapp", "10.15", null, DigestType.SHA1, null, null, Logger.NO_OP_LOGGER);
        builder.addEntry(new ArchiveEntry2("My App.app", 0755, dir));
        builder.addEntry(new ArchiveEntry2("My App.app/launcher", 0755, launcher));
        builder.addEntry(new SymlinkArchiveEntry("My App.app/link", 0777, "launcher"));
        builder.finish();

        Map<String, byte[]> files = readXar(Files.readAllBytes(pkg.toPath()));
        assertTrue(new String(files.get("PackageInfo")).contains("identifier=\"com.example.myapp\""));
        assertTrue(new String(files.get("Distribution")).contains("<os-version min=\"10.15\"/>"));
        // A BOM file starts with the 8-byte magic "BOMStore".
        assertEquals("BOMStore", new String(files.get("Bom"), 0, 8));
        Map<String, String> payload = new HashMap<>();
        // The payload is a gzip-compressed cpio archive.
        try (CpioArchiveInputStream cpio = new CpioArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(files.get("Payload"))))) {
            for (CpioArchiveEntry entry = cpio.getNextEntry(); entry != null; entry = cpio.getNextEntry()) {
                // The octal mode includes the file type bits, and a symlink's data is its target.
                // 100755 is a regular file with rwxr-xr-x, and 120777 is a symlink.
                payload.put(entry.getName(), Long.toOctalString(entry.getMode()) + ":" + new String(cpio.readAllBytes()));
            }
        }
        assertEquals("100755:#!/bin/sh\n", payload.get("./My App.app/launcher"));
        assertEquals("120777:launcher", payload.get("./My App.app/link"));
        // Three entries were added, but four are expected, so the payload holds one entry beyond
        // them.
        assertEquals(4, payload.size());
    }

    @Test
    void signedTableOfContentsVerifiesWithTheInstallerCertificate() throws Exception {
        // Writes key.p12 into the temp directory for a certificate of the installer kind and
        // returns that certificate for verification.
        X509Certificate certificate = SigningTestKeys.writeKeys(dir, "CN=3rd Party Mac Developer Installer: Test (TEAM123456), OU=TEAM123456");
        MacPkcs12KeyStore keyStore = new MacPkcs12KeyStore(new File(dir, "key.p12"), false);
        keyStore.unlock("secret", Logger.NO_OP_LOGGER);
        // The team identifier matches the OU in the certificate subject.
        CodeSigner2 signer = new CodeSigner2(keyStore.findIdentity(AppleCertificateKind.THIRD_PARTY_MAC_DEVELOPER_INSTALLER), DigestType.SHA2, null, "TEAM123456", Logger.NO_OP_LOGGER);
        File pkg = new File(dir, "app.pkg");
        PkgBuilder builder = new PkgBuilder(new FileOutputStream(pkg), dir, "My App", "myapp", "com.example.myapp", "10.15", signer, DigestType.SHA2, null, null, Logger.NO_OP_LOGGER);
        builder.addEntry(new ArchiveEntry2("My App.app", 0755, dir));
        builder.finish();

        byte[] xar = Files.readAllBytes(pkg.toPath());
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(xar);
        // The 16-bit value at byte 4 is the header size; the table of contents starts right after
        // it.
        assertEquals(64, header.getShort(4));
        // The 64-bit value at byte 8 is the compressed length of the table of contents, so the
        // table ends at 64 plus that length.
        int tocEnd = 64 + (int)header.getLong(8);
        byte[] toc = Arrays.copyOfRange(xar, 64, tocEnd);
        // The heap opens with the 32-byte SHA-256 digest of the compressed table of contents.
        assertArrayEquals(DigestType.SHA2.digest(toc), Arrays.copyOfRange(xar, tocEnd, tocEnd + 32));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(certificate);
        signature.update(toc);
        // The next 256 bytes are the RSA signature over the compressed table of contents; 256
        // bytes match a 2048-bit key.
        assertTrue(signature.verify(Arrays.copyOfRange(xar, tocEnd + 32, tocEnd + 32 + 256)));
    }

    /**
     * The files of a xar archive by name, checked against their SHA-1 checksums.
     */
    private static Map<String, byte[]> readXar(byte[] xar) throws Exception {
        assertEquals("xar!", new String(xar, 0, 4));
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(xar);
        // The header size is read rather than assumed, so this works for both header sizes seen in
        // these tests.
        int headerSize = header.getShort(4);
        int tocLength = (int)header.getLong(8);
        String toc;
        // The table of contents is zlib-compressed, which is the default format of
        // InflaterInputStream.
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(xar, headerSize, tocLength))) {
            toc = new String(in.readAllBytes());
        }
        int heap = headerSize + tocLength;
        Map<String, byte[]> files = new HashMap<>();
        // The pattern expects name, type, data, length, offset and the sha1 extracted checksum in
        // that order with no whitespace between elements. Only entries of type file are collected.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("<name>([^<]*)</name><type>file</type><data><length>(\\d+)</length><offset>(\\d+)</offset>.*?<extracted-checksum style=\"sha1\">(\\w+)<").matcher(toc);
        while (matcher.find()) {
            // Offsets in the table of contents are relative to the heap, which begins right after
            // the compressed table.
            int offset = heap + Integer.parseInt(matcher.group(3));
            byte[] data = java.util.Arrays.copyOfRange(xar, offset, offset + Integer.parseInt(matcher.group(2)));
            assertEquals(matcher.group(4), java.util.HexFormat.of().formatHex(DigestType.SHA1.digest(data)));
            files.put(matcher.group(1), data);
        }
        // The first 20 heap bytes must be the SHA-1 of the compressed table of contents.
        assertEquals(java.util.HexFormat.of().formatHex(DigestType.SHA1.digest(java.util.Arrays.copyOfRange(xar, headerSize, heap))),
                java.util.HexFormat.of().formatHex(java.util.Arrays.copyOfRange(xar, heap, heap + 20)));
        return files;
    }
}
