/*
 * Holds a slot number and its digest. The digest is either hashed from a buffer in the constructor
 * or set later with setDigest, and slots sort by number through compareTo.
 */
package com.install4j.f.a.signature;

import com.install4j.security.DigestType;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The hash of one slot. The constructor hashes the buffer from its position to its limit and
 * leaves the position at the limit, so consecutive pages can be hashed from one buffer.
 */
public class CodeSlot implements Comparable<CodeSlot> {
    private final int slot;
    private byte[] digest;

    public CodeSlot(int slot, DigestType digestType, @Nullable ByteBuffer data) {
        this.slot = slot;
        // With a null buffer no hash is made, and the digest stays null until setDigest.
        if (data != null) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance(digestType.getAlgorithm());
                messageDigest.update(data);
                digest = messageDigest.digest();
            } catch (NoSuchAlgorithmException e) {
                // A missing digest algorithm is a setup error, so it is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns this, so a slot built with null data can take a precomputed digest in one
     * expression.
     */
    public CodeSlot setDigest(byte[] digest) {
        this.digest = digest;
        return this;
    }

    public byte[] getDigest() {
        return digest;
    }

    public int getSlot() {
        return slot;
    }

    @Override
    public int compareTo(@NotNull CodeSlot other) {
        return Integer.compare(slot, other.slot);
    }
}
