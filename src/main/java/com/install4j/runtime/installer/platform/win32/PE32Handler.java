/*
 * Base class for reading and patching PE files. initRaFile checks the signature and records
 * whether the image is PE32+. The read and write helpers then work in little-endian order at the
 * current file pointer.
 */
package com.install4j.runtime.installer.platform.win32;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Little-endian access to a PE file opened as a RandomAccessFile.
 */
public class PE32Handler {
    private static final int PE32_PLUS_MAGIC = 0x20b;

    protected RandomAccessFile raFile;
    private boolean pe32Plus;

    /**
     * Returns the offset of the "PE\0\0" signature, read from 0x3c. The file pointer is left after
     * the optional header magic.
     */
    protected int initRaFile(RandomAccessFile raFile) throws IOException {
        this.raFile = raFile;
        raFile.seek(0x3c);
        int peHeaderOffset = (int) readUnsignedInt();
        raFile.seek(peHeaderOffset);
        if (readUnsignedInt() != 0x4550) {
            throw new IOException("not a PE file");
        }
        // Skips the 4-byte signature and the 20-byte COFF header to reach the optional header
        // magic.
        raFile.seek(peHeaderOffset + 24);
        // The two bytes are combined low byte first.
        pe32Plus = (raFile.readUnsignedByte() | raFile.readUnsignedByte() << 8) == PE32_PLUS_MAGIC;
        return peHeaderOffset;
    }

    protected boolean isPe32Plus() {
        return pe32Plus;
    }

    protected long readUnsignedInt() throws IOException {
        byte[] bytes = readBytes(4);
        // Each byte is masked so sign extension cannot set high bits; the bytes 01 00 00 80 give
        // 0x80000001.
        return (bytes[0] & 0xffL) | (bytes[1] & 0xffL) << 8 | (bytes[2] & 0xffL) << 16 | (bytes[3] & 0xffL) << 24;
    }

    protected byte[] readBytes(int length) throws IOException {
        byte[] bytes = new byte[length];
        raFile.readFully(bytes);
        return bytes;
    }

    protected void writeInt(int value) throws IOException {
        // Masking turns a negative int into its unsigned 32-bit form, so -1 becomes 0xffffffff and
        // the same four bytes are written.
        writeUnsignedInt(value & 0xffffffffL);
    }

    protected void writeUnsignedInt(long value) throws IOException {
        raFile.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }
}
