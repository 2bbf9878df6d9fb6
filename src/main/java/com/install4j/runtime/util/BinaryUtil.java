/*
 * Moves a whole ByteBuffer to or from a FileChannel, and reads a whole file into a buffer. The
 * channel loops stop only when no bytes are left between the buffer's position and its limit, so
 * one call may make several reads or writes.
 */
package com.install4j.runtime.util;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

public class BinaryUtil {

    /**
     * Fills the buffer from the channel's current position up to the buffer's limit.
     */
    public static void readFully(FileChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            // A read of -1 means the file ended before the buffer filled. A read of 0 just loops
            // again.
            if (channel.read(buffer) < 0) {
                throw new EOFException();
            }
        }
    }

    public static void writeFully(FileChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            // A single write may take fewer bytes than remain, so the loop repeats until the
            // buffer is drained.
            channel.write(buffer);
        }
    }

    /**
     * The whole file in a buffer positioned at 0.
     */
    public static ByteBuffer readToBuffer(File file) throws IOException {
        // Files.readAllBytes loads the whole file into memory, and wrap uses that array without
        // copying it.
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
    }
}
