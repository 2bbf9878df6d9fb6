/*
 * Pass-through stream that counts bytes and keeps a CRC-32 of everything written since creation or
 * the last resetCounters. FilterOutputStream routes write(byte[]) into the three-argument write,
 * so every write path updates both counters.
 */
package com.install4j.launcher2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

import org.jetbrains.annotations.NotNull;

public class CrcOutputStream extends FilterOutputStream {
    private CRC32 crc = new CRC32();
    private long byteCount = 0;

    protected CrcOutputStream(OutputStream out) {
        super(out);
        crc.reset();
    }

    @Override
    public void write(int b) throws IOException {
        byteCount++;
        // CRC32.update(int) uses only the low eight bits of b.
        crc.update(b);
        out.write(b);
    }

    @Override
    public void write(@NotNull byte[] b, int off, int len) throws IOException {
        byteCount += len;
        crc.update(b, off, len);
        out.write(b, off, len);
    }

    public void resetCounters() {
        byteCount = 0;
        crc.reset();
    }

    public long getByteCount() {
        return byteCount;
    }

    public long getCrc() {
        return crc.getValue();
    }
}
