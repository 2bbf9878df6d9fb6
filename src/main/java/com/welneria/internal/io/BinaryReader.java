/*
 * Decodes little-endian shorts and ints from a stream by assembling unsigned bytes, low byte
 * first.
 */
package com.welneria.internal.io;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads little-endian values, as Windows file formats store them.
 */
public class BinaryReader extends FilterInputStream {

    public BinaryReader(InputStream in) {
        super(new DataInputStream(in));
    }

    public short readShort() throws IOException {
        // Java evaluates the reads left to right, so bytes 0x34 then 0x12 give 0x1234; the cast
        // makes the top bit the sign.
        return (short)(readByte() | readByte() << 8);
    }

    public int readInt() throws IOException {
        return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
    }

    public void readFully(byte[] buffer) throws IOException {
        ((DataInputStream)in).readFully(buffer);
    }

    private int readByte() throws IOException {
        // Unsigned, so no sign bits leak into the shifted sum; the end of the stream throws
        // EOFException rather than returning -1.
        return ((DataInputStream)in).readUnsignedByte();
    }
}
