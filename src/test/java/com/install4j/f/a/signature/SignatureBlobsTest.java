/*
 * Checks the code signature blobs by writing each one and reading its header. Every blob starts
 * with a 4-byte magic value and a 4-byte big-endian total length that includes those 8 header
 * bytes, followed by its payload. The entitlement plist blob must carry readable text and the DER
 * blob must parse as ASN.1 and answer boolean lookups. A non-boolean number must be rejected, and
 * the requirements blob for a team ID must be DER that names the team.
 */
package com.install4j.f.a.signature;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.install4j.launcher2.BuildException;
import org.bouncycastle.asn1.ASN1Primitive;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class SignatureBlobsTest {

    /**
     * Writes the blob to memory and first checks that size() predicts exactly the number of bytes
     * writeTo produced.
     */
    private static byte[] written(Blob blob) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        blob.writeTo(new DataOutputStream(bytes));
        assertEquals(blob.size(), bytes.size());
        return bytes.toByteArray();
    }

    @Test
    void entitlementBlobsCarryMagicAndTotalLength() throws Exception {
        NSDictionary entitlements = new NSDictionary();
        entitlements.put("com.apple.security.app-sandbox", true);
        entitlements.put("com.apple.security.application-groups", new NSArray(new com.dd.plist.NSString("group.a")));

        byte[] plist = written(new EntitlementsPlistBlob(entitlements));
        // ByteBuffer reads big-endian by default, which matches what DataOutputStream wrote.
        ByteBuffer header = ByteBuffer.wrap(plist);
        assertEquals(0xfade7171, header.getInt());
        assertEquals(plist.length, header.getInt());
        // Everything after the 8-byte header is UTF-8 text that includes the key name.
        assertTrue(new String(plist, 8, plist.length - 8, StandardCharsets.UTF_8).contains("app-sandbox"));

        EntitlementsDerBlob der = new EntitlementsDerBlob(entitlements);
        byte[] derBytes = written(der);
        header = ByteBuffer.wrap(derBytes);
        assertEquals(0xfade7172, header.getInt());
        assertEquals(derBytes.length, header.getInt());
        // fromByteArray throws if the payload is not valid ASN.1, so parsing is itself the check.
        ASN1Primitive.fromByteArray(Arrays.copyOfRange(derBytes, 8, derBytes.length));
        assertTrue(der.getBoolean("com.apple.security.app-sandbox"));
        // A key that is not in the entitlements reads as false rather than throwing.
        assertFalse(der.getBoolean("missing"));
    }

    @Test
    void derEntitlementsRefuseNonBooleanNumbers() {
        NSDictionary entitlements = new NSDictionary();
        entitlements.put("count", new NSNumber(3));
        // Construction itself fails with BuildException once it meets a number that is not a
        // boolean.
        assertThrows(BuildException.class, () -> new EntitlementsDerBlob(entitlements));
    }

    @Test
    void requirementsForTeamIdAreDerWithHeader() throws Exception {
        byte[] bytes = written(RequirementsBlob.forTeamId("TEAM123"));
        ByteBuffer header = ByteBuffer.wrap(bytes);
        assertEquals(RequirementsBlob.MAGIC, header.getInt());
        assertEquals(bytes.length, header.getInt());
        // The parsed structure's text form must include both the requirement kind and the given
        // team ID.
        String decoded = ASN1Primitive.fromByteArray(Arrays.copyOfRange(bytes, 8, bytes.length)).toString();
        assertTrue(decoded.contains("team-identifier"));
        assertTrue(decoded.contains("TEAM123"));
    }
}
