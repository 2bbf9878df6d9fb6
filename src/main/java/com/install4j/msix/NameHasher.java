package com.install4j.msix;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Appends a 13 character hash suffix to a name. The suffix encodes the first 8 bytes of the
 * SHA-256 hash of the UTF-16LE encoded input as a Crockford Base32 string.
 */
public final class NameHasher {

    /**
     * The 32-symbol alphabet leaves out i, l, o and u.
     */
    private static final String BASE32_ALPHABET = "0123456789abcdefghjkmnpqrstvwxyz";

    private NameHasher() {
    }

    public static String suffixWithHash(String baseName, String hashInput) {
        return baseName + "_" + hashToBase32(hashInput);
    }

    static String hashToBase32(String input) {
        byte[] digest;
        try {
            // UTF-16LE bytes are hashed, so changing the charset would change every suffix.
            // SHA-256 is required on every Java platform. A null input throws
            // NullPointerException.
            digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_16LE));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }

        // 8 bytes plus one zero bit = exactly 13 5-bit groups
        StringBuilder bitString = new StringBuilder(65);
        for (int i = 0; i < 8; i++) {
            String bits = Integer.toBinaryString(digest[i] & 0xff);
            // Left-pads each byte to 8 bits. For example, 0x05 becomes "00000101".
            bitString.repeat("0", 8 - bits.length()).append(bits);
        }
        bitString.append('0');

        StringBuilder result = new StringBuilder(13);
        // 65 bits are split into 13 groups of 5. The last group is 4 digest bits plus the appended
        // zero.
        for (int i = 0; i < 13; i++) {
            int value = Integer.parseInt(bitString.substring(i * 5, i * 5 + 5), 2);
            result.append(BASE32_ALPHABET.charAt(value));
        }
        return result.toString();
    }
}
