/*
 * Encodes integers low byte first and strings with a length prefix, writing everything straight to
 * the wrapped stream.
 */
package com.welneria.internal.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes numbers and strings in little-endian order for the native launchers.
 */
public class DataWriter extends FilterOutputStream {
    public DataWriter(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] bytes, int off, int len) throws IOException {
        // One call for the whole block where FilterOutputStream would split it into single bytes;
        // write(byte[]) also ends up here.
        out.write(bytes, off, len);
    }

    public void writeInt32(int value) throws IOException {
        for (int shift = 0; shift < 32; shift += 8) {
            // Low byte first: 0x12345678 is written as 78 56 34 12.
            out.write((value >>> shift) & 0xFF);
        }
    }

    public void writeInt64(long value) throws IOException {
        for (int shift = 0; shift < 64; shift += 8) {
            out.write((int) (value >>> shift) & 0xFF);
        }
    }

    /**
     * The number of UTF-8 bytes, then the bytes.
     */
    public void writeString(String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The prefix counts bytes, not chars: "é" gives 2.
        writeInt32(bytes.length);
        write(bytes);
    }

    /**
     * The number of UTF-16 chars, then the chars as UTF-16LE, as Windows resource strings are stored.
     */
    public void writeResourceString(String value) throws IOException {
        // Counts UTF-16 units, so a character outside the BMP counts 2, and the number of bytes
        // that follow is always twice the prefix.
        writeInt32(value.length());
        write(value.getBytes(StandardCharsets.UTF_16LE));
    }
}
