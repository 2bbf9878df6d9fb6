/*
 * Builds a requirements blob: an 8-byte header of magic and total length, followed by a DER
 * structure. encodeRequirements places the given map under "reqs" beside fixed "ccat", "comp" and
 * "vers" values. It wraps the result in the same tagged envelope used for DER entitlements, with
 * encodeDict and encodeValue recursing through nested maps. forTeamId is the shortcut for a single
 * team-identifier requirement.
 */
package com.install4j.f.a.signature;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;

public class RequirementsBlob extends RawBlob {

    public static final int MAGIC = 0xfade8181;

    /**
     * Class bits for application and context-specific tags and the universal SEQUENCE tag number,
     * all passed to DLTaggedObject.
     */
    private static final int APPLICATION_TAG = 0x40;
    private static final int CONTEXT_TAG = 0x80;
    private static final int SEQUENCE_TAG = 0x10;

    public RequirementsBlob(byte[] reqs) {
        ByteArrayOutputStream output = new ByteArrayOutputStream(reqs.length + 8);
        DataOutput out = new DataOutputStream(output);
        try {
            out.writeInt(MAGIC);
            // The length includes the 8 header bytes.
            out.writeInt(reqs.length + 8);
            out.write(reqs);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        data = output.toByteArray();
    }

    /**
     * Produces {"team-identifier": teamId}, which encodeRequirements nests as the value of "reqs".
     */
    public static RequirementsBlob forTeamId(String teamId) {
        Map<String, Object> reqs = new TreeMap<>();
        reqs.put("team-identifier", teamId);
        return new RequirementsBlob(encodeRequirements(reqs));
    }

    static byte[] encodeRequirements(Map<String, Object> reqs) {
        // The TreeMap emits keys sorted: ccat, comp, reqs, vers.
        Map<String, Object> parent = new TreeMap<>();
        parent.put("ccat", 0L);
        parent.put("comp", 1L);
        parent.put("reqs", reqs);
        parent.put("vers", 1L);

        // Implicit tagging: an application tag 16 wraps [INTEGER 1, a context tag 16 wrapping the
        // key/value sequences].
        DLTaggedObject output = new DLTaggedObject(false, APPLICATION_TAG, SEQUENCE_TAG,
                new DLSequence(new ASN1Encodable[]{
                        new ASN1Integer(1L),
                        encodeDict(parent)
                }));

        ByteArrayOutputStream entitlementOutput = new ByteArrayOutputStream();
        var derOutput = ASN1OutputStream.create(entitlementOutput, ASN1Encoding.DER);
        try {
            derOutput.writeObject(output);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return entitlementOutput.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static ASN1Encodable encodeDict(Map<String, Object> reqs) {
        List<ASN1Encodable> list = new ArrayList<>(reqs.size());
        // Entries follow the map's iteration order, so only a sorted map such as TreeMap gives a
        // stable encoding.
        for (Map.Entry<String, Object> entry : reqs.entrySet()) {
            ASN1Encodable key = new DERUTF8String(entry.getKey());
            ASN1Encodable value = encodeValue(entry.getValue());
            DLSequence values = new DLSequence(new ASN1Encodable[]{key, value});
            list.add(values);
        }

        // The implicit context tag 16 replaces the plain SEQUENCE tag of the entry list.
        return new DLTaggedObject(false, CONTEXT_TAG, SEQUENCE_TAG, new DLSequence(list.toArray(new ASN1Encodable[list.size()])));
    }

    @SuppressWarnings("unchecked")
    private static ASN1Encodable encodeValue(Object obj) {
        // Long and Integer both become INTEGER and a Map recurses through encodeDict. Other types
        // throw IllegalArgumentException, and a null value throws NullPointerException from the
        // pattern switch.
        return switch (obj) {
            case String str -> new DERUTF8String(str);
            case Long l -> new ASN1Integer(l);
            case Integer i -> new ASN1Integer(i);
            case Boolean b -> b ? ASN1Boolean.TRUE : ASN1Boolean.FALSE;
            case Map map -> encodeDict(map);
            default ->
                    throw new IllegalArgumentException("Unsupported LWCR value type: " + obj.getClass());
        };
    }

}
