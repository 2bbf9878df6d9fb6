/*
 * Writes each byte to the wrapped stream and then to the digest, so the digest covers exactly what
 * was written without an exception.
 */
package com.welneria.internal.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Passes bytes through and feeds them to a message digest.
 */
public class DigestingOutputStream extends FilterOutputStream {
    private final MessageDigest digest;

    public DigestingOutputStream(OutputStream out, MessageDigest digest) {
        super(out);
        this.digest = digest;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        // The cast keeps the low 8 bits, the same byte that write(int) sends.
        digest.update((byte) b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        digest.update(b, off, len);
    }

    /**
     * Completes the digest, which then starts anew.
     */
    public byte[] getDigest() {
        // digest() resets the MessageDigest, so a second call without writes in between gives the
        // hash of empty input.
        return digest.digest();
    }
}
