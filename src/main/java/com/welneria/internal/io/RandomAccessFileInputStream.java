/*
 * Adapts a RandomAccessFile to InputStream by forwarding reads, so they advance the file's own
 * pointer, and a seek on the file moves where the stream reads next.
 */
package com.welneria.internal.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads from the current position of a RandomAccessFile, sharing its file pointer. Closing the
 * stream closes the file.
 */
public class RandomAccessFileInputStream extends InputStream {
    private final RandomAccessFile file;

    public RandomAccessFileInputStream(RandomAccessFile file) {
        this.file = file;
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Returns -1 at end of file, as InputStream requires.
        return file.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
