/*
 * Builds the signature structure from the header and payload sizes and digests, then writes it
 * through RpmStructure. It pads the result so that the header written after it starts on an 8-byte
 * boundary.
 */
package com.install4j.a.rpm;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HexFormat;

/**
 * The signature header: sizes and digests of header and payload, no cryptographic signature. It is
 * padded to a multiple of 8 bytes, after which the header starts.
 */
public class RpmSignature extends RpmStructure {
    private static final int HEADERSIGNATURES = 62;

    public RpmSignature(int size, int payloadSize, byte[] md5, byte[] headerSha1, byte[] headerSha256) {
        super(HEADERSIGNATURES);
        // The two header digests are stored as lowercase hex strings, while md5 goes in as raw
        // binary bytes.
        putString(269, HexFormat.of().formatHex(headerSha1));
        putString(273, HexFormat.of().formatHex(headerSha256));
        putInts(1000, size);
        putBin(1004, md5);
        putInts(1007, payloadSize);
    }

    public void write(DataOutputStream out) throws IOException {
        int length = super.write(out);
        // Pads to the next multiple of 8: a 141-byte structure gets (8 - 5) % 8 = 3 zero bytes.
        // The outer % 8 makes a length that is already a multiple get 0 bytes instead of 8.
        out.write(new byte[(8 - length % 8) % 8]);
    }
}
