/*
 * Wraps entitlements as an XML property list in a blob: a magic int, then the total length
 * including those 8 header bytes, then the plist bytes unchanged.
 */
package com.install4j.f.a.signature;

import com.dd.plist.NSDictionary;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class EntitlementsPlistBlob extends RawBlob {

    public EntitlementsPlistBlob(NSDictionary entitlements) {
        // The dictionary is serialized to XML text and encoded as UTF-8 before wrapping.
        this(entitlements.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
    }

    public EntitlementsPlistBlob(byte[] entitlements) {
        ByteArrayOutputStream entitlementOutput = new ByteArrayOutputStream(entitlements.length + 8);
        DataOutput out = new DataOutputStream(entitlementOutput);
        try {
            out.writeInt(0xfade7171);
            out.writeInt(entitlements.length + 8);
            out.write(entitlements);
        } catch (IOException e) {
            e.printStackTrace();
        }
        data = entitlementOutput.toByteArray();
    }
}
