/*
 * Lets a caller observe a block of bytes given by buffer, offset and length.
 */
package com.welneria.internal.io.filter;

/**
 * Sees the bytes that pass through a stream, e.g. to report progress.
 */
public interface DataFilter {
    void process(byte[] buffer, int offset, int length);
}
