/*
 * Checks that CrcOutputStream passes every byte to the wrapped stream while keeping a byte count
 * and a CRC-32 that match java.util.zip.CRC32. It also checks that resetCounters starts a fresh
 * count and checksum without affecting what reaches the target.
 */
package com.install4j.launcher2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CrcOutputStreamTest {

    /**
     * Reference CRC of a slice, computed with CRC32 directly.
     */
    private static long crc(byte[] bytes, int off, int len) {
        CRC32 crc = new CRC32();
        crc.update(bytes, off, len);
        return crc.getValue();
    }

    @Test
    void passesBytesThroughWhileCountingAndChecksumming() throws Exception {
        byte[] data = "launcher payload".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        CrcOutputStream out = new CrcOutputStream(target);
        // One single-byte write followed by an array write, so both write paths are counted and
        // checksummed.
        out.write(data[0]);
        out.write(data, 1, data.length - 1);
        out.flush();
        assertArrayEquals(data, target.toByteArray());
        assertEquals(data.length, out.getByteCount());
        assertEquals(crc(data, 0, data.length), out.getCrc());
    }

    @Test
    void resetMeasuresTheNextSectionOnItsOwn() throws Exception {
        byte[] data = "headerSECTION".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        CrcOutputStream out = new CrcOutputStream(target);
        // "header" is 6 bytes and "SECTION" is 7; after the reset the count is 7, and the CRC
        // covers only "SECTION".
        out.write(data, 0, 6);
        out.resetCounters();
        out.write(data, 6, 7);
        assertEquals(7, out.getByteCount());
        assertEquals(crc(data, 6, 7), out.getCrc());
        // All 13 bytes still reach the target, so the reset clears only the counters.
        assertEquals(data.length, target.size());
    }
}
