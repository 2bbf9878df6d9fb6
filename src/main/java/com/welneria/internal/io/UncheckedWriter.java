/*
 * Forwards each Writer call to the wrapped writer and rethrows any IOException wrapped in
 * UncheckedIOException, so callers need not declare checked exceptions.
 */
package com.welneria.internal.io;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Passes everything to another writer and reports its I/O errors as UncheckedIOException.
 */
public class UncheckedWriter extends Writer {
    private final Writer out;

    public UncheckedWriter(Writer out) {
        this.out = out;
    }

    /**
     * Writer's other write and append methods route to these overrides, so they report errors the
     * same way.
     */
    @Override
    public void write(int c) {
        try {
            out.write(c);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void write(@NotNull char[] chars, int off, int len) {
        try {
            out.write(chars, off, len);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void write(@NotNull String str, int off, int len) {
        try {
            out.write(str, off, len);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        try {
            // Closing this writer closes the wrapped writer too.
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
