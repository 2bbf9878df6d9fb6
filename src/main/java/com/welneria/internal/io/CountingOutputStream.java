/*
 * Counts the bytes handed to the wrapped stream, adding only after each write returns, so a failed
 * write is not counted.
 */
package com.welneria.internal.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes through and counts them.
 */
public class CountingOutputStream extends FilterOutputStream {
    private long count;

    public CountingOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Sends the block in one call, where FilterOutputStream would write it byte by byte.
        out.write(b, off, len);
        count += len;
    }

    public long getCount() {
        return count;
    }
}
