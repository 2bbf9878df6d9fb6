/*
 * Builds big-endian requirement bytes with DataOutputStream. The constructor encodes the
 * designated requirement expression in prefix order. toBytes then wraps it in a requirement blob
 * inside a one-entry requirement set, or writes a set with no entries.
 */
package com.install4j.f.a.signature;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A requirement set. Without arguments it is empty, as ad hoc signatures have it. With an
 * identifier and team id it holds the designated requirement
 * {@code identifier "id" and anchor apple generic and certificate leaf[subject.OU] = "team"}.
 */
public class DefaultRequirements {
    private static final int REQUIREMENTS_MAGIC = 0xfade0c01;
    private static final int REQUIREMENT_MAGIC = 0xfade0c00;
    private static final int DESIGNATED_REQUIREMENT_TYPE = 3;
    private static final int EXPRESSION_FORM = 1;
    private static final int OP_IDENT = 2;
    private static final int OP_AND = 6;
    private static final int OP_CERT_FIELD = 11;
    private static final int OP_APPLE_GENERIC_ANCHOR = 15;
    private static final int MATCH_EQUAL = 1;
    private static final int LEAF_CERTIFICATE = 0;

    /**
     * Expression bytes only, without the requirement blob header; null means an empty set.
     */
    private final byte[] designatedRequirement;

    public DefaultRequirements() {
        designatedRequirement = null;
    }

    public DefaultRequirements(String identifier, String teamId) {
        ByteArrayOutputStream expression = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(expression);
        try {
            // Prefix order: and(identifier, and(anchor apple generic, leaf certificate field
            // subject.OU equals team id)).
            out.writeInt(OP_AND);
            out.writeInt(OP_IDENT);
            writeString(out, identifier);
            out.writeInt(OP_AND);
            out.writeInt(OP_APPLE_GENERIC_ANCHOR);
            out.writeInt(OP_CERT_FIELD);
            out.writeInt(LEAF_CERTIFICATE);
            writeString(out, "subject.OU");
            out.writeInt(MATCH_EQUAL);
            writeString(out, teamId);
        } catch (IOException e) {
            // ByteArrayOutputStream does not fail on write, so the declared checked exception is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
        designatedRequirement = expression.toByteArray();
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        // Strings are length-prefixed and zero-padded to a multiple of 4: a 10-byte value gets 2
        // padding bytes, and an 8-byte value gets none.
        out.write(new byte[(4 - bytes.length % 4) % 4]);
    }

    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(REQUIREMENTS_MAGIC);
            if (designatedRequirement == null) {
                // An empty set is magic, a total length of 12 and a count of 0.
                out.writeInt(12);
                out.writeInt(0);
            } else {
                // A 12-byte set header plus one 8-byte index entry puts the requirement at offset
                // 20. For example, a 100-byte expression gives a 132-byte set holding a 112-byte
                // requirement.
                out.writeInt(20 + 12 + designatedRequirement.length);
                out.writeInt(1);
                out.writeInt(DESIGNATED_REQUIREMENT_TYPE);
                out.writeInt(20);
                out.writeInt(REQUIREMENT_MAGIC);
                out.writeInt(12 + designatedRequirement.length);
                out.writeInt(EXPRESSION_FORM);
                out.write(designatedRequirement);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }
}
