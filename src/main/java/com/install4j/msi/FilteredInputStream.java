/*
 * Input stream that hands every block read from the wrapped stream to a DataFilter before
 * returning it.
 */
package com.install4j.msi;

import com.welneria.internal.io.filter.DataFilter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

/**
 * Hands every byte read to the data filter; a null filter passes the bytes through unseen.
 */
public class FilteredInputStream extends FilterInputStream {
    private final DataFilter dataFilter;

    public FilteredInputStream(InputStream in, @Nullable DataFilter dataFilter) {
        super(in);
        this.dataFilter = dataFilter;
    }

    @Override
    public int read() throws IOException {
        // Single-byte reads go through the block read. FilterInputStream's read() would reach the
        // wrapped stream without the filter.
        byte[] b = new byte[1];
        // Masking to 0 through 255 keeps -1 for end of stream only.
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = super.read(b, off, len);
        if (read > 0 && dataFilter != null) {
            // Only the bytes actually read, from off to off + read, reach the filter; end of
            // stream and empty reads do not.
            dataFilter.process(b, off, read);
        }
        return read;
    }
}
