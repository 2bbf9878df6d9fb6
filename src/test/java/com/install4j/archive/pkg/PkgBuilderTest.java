package com.install4j.archive.pkg;

import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.SymlinkArchiveEntry;
import com.install4j.launcher.Logger;
import com.install4j.security.DigestType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
        PkgBuilder builder = new PkgBuilder(new FileOutputStream(pkg), dir, "My App", "myapp", "com.example.myapp", "10.15", null, DigestType.SHA1, null, null, Logger.NO_OP_LOGGER);
        builder.addEntry(new ArchiveEntry2("My App.app", 0755, dir));
        builder.addEntry(new ArchiveEntry2("My App.app/launcher", 0755, launcher));
        builder.addEntry(new SymlinkArchiveEntry("My App.app/link", 0777, "launcher"));
        builder.finish();

        Map<String, byte[]> files = readXar(Files.readAllBytes(pkg.toPath()));
        assertTrue(new String(files.get("PackageInfo")).contains("identifier=\"com.example.myapp\""));
        assertTrue(new String(files.get("Distribution")).contains("<os-version min=\"10.15\"/>"));
        assertEquals("BOMStore", new String(files.get("Bom"), 0, 8));
        Map<String, String> payload = new HashMap<>();
        try (CpioArchiveInputStream cpio = new CpioArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(files.get("Payload"))))) {
            for (CpioArchiveEntry entry = cpio.getNextEntry(); entry != null; entry = cpio.getNextEntry()) {
                payload.put(entry.getName(), Long.toOctalString(entry.getMode()) + ":" + new String(cpio.readAllBytes()));
            }
        }
        assertEquals("100755:#!/bin/sh\n", payload.get("./My App.app/launcher"));
        assertEquals("120777:launcher", payload.get("./My App.app/link"));
        assertEquals(4, payload.size());
    }

    /**
     * The files of a xar archive by name, checked against their SHA-1 checksums.
     */
    private static Map<String, byte[]> readXar(byte[] xar) throws Exception {
        assertEquals("xar!", new String(xar, 0, 4));
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(xar);
        int headerSize = header.getShort(4);
        int tocLength = (int)header.getLong(8);
        String toc;
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(xar, headerSize, tocLength))) {
            toc = new String(in.readAllBytes());
        }
        int heap = headerSize + tocLength;
        Map<String, byte[]> files = new HashMap<>();
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("<name>([^<]*)</name><type>file</type><data><length>(\\d+)</length><offset>(\\d+)</offset>.*?<extracted-checksum style=\"sha1\">(\\w+)<").matcher(toc);
        while (matcher.find()) {
            int offset = heap + Integer.parseInt(matcher.group(3));
            byte[] data = java.util.Arrays.copyOfRange(xar, offset, offset + Integer.parseInt(matcher.group(2)));
            assertEquals(matcher.group(4), java.util.HexFormat.of().formatHex(DigestType.SHA1.digest(data)));
            files.put(matcher.group(1), data);
        }
        assertEquals(java.util.HexFormat.of().formatHex(DigestType.SHA1.digest(java.util.Arrays.copyOfRange(xar, headerSize, heap))),
                java.util.HexFormat.of().formatHex(java.util.Arrays.copyOfRange(xar, heap, heap + 20)));
        return files;
    }
}
