/*
 * Writes the fixed-size lead that opens an RPM file, built from a package name and constant
 * fields. The only state is the name, and write emits the whole lead in one call.
 */
package com.install4j.a.rpm;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The 96-byte lead that starts an RPM file: magic, format 3.0, binary package, the name cut to 65
 * bytes and signature type 5 (header-style signature).
 */
public class RpmLead {
    private final String name;

    public RpmLead(String name) {
        this.name = name;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(0xedabeedb);
        out.writeByte(3);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(1);
        // The name field is 66 bytes but at most 65 are copied, so it always ends in a zero byte.
        // The fields add up to 4+1+1+2+2+66+2+2+16 = 96 bytes.
        byte[] nameBytes = new byte[66];
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, nameBytes, 0, Math.min(bytes.length, 65));
        out.write(nameBytes);
        out.writeShort(1);
        out.writeShort(5);
        out.write(new byte[16]);
    }
}
