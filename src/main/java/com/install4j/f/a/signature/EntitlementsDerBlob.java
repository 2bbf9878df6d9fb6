/*
 * Encodes an entitlements dictionary as DER and wraps it in a blob with an 8-byte header of magic
 * and total length. Entries are sorted by key, and each becomes a sequence of a UTF-8 key and a
 * value. Only strings, booleans and arrays of strings are accepted; any other value stops the
 * build with a BuildException. The dictionary itself is kept for getBoolean lookups.
 */
package com.install4j.f.a.signature;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.install4j.launcher2.BuildException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;
import org.jetbrains.annotations.NotNull;

public class EntitlementsDerBlob extends RawBlob {

    private final NSDictionary entitlements;

    public EntitlementsDerBlob(NSDictionary entitlements) throws BuildException {
        this.entitlements = entitlements;

        byte[] bytes = encodeEntitlements(entitlements);

        // Sized for the DER bytes plus the two header ints.
        ByteArrayOutputStream entitlementDerOutput = new ByteArrayOutputStream(bytes.length + 8);
        DataOutput out = new DataOutputStream(entitlementDerOutput);
        try {
            out.writeInt(0xfade7172);
            // The length includes the header, so 100 DER bytes give 108.
            out.writeInt(bytes.length + 8);
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        data = entitlementDerOutput.toByteArray();
    }

    public boolean getBoolean(String key) {
        Object value = entitlements.get(key);
        if (value instanceof NSNumber number) {
            // True only for a boolean true; numeric 1, strings and missing keys all give false.
            return number.isBoolean() && number.boolValue();
        }
        return false;
    }

    private static byte[] encodeEntitlements(NSDictionary entitlements) throws BuildException {
        List<ASN1Encodable> entries = new ArrayList<>();
        // Sorting by key makes the output independent of the dictionary's iteration order.
        for (Map.Entry<String, NSObject> entry : entitlements.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
            entries.add(encodeEntry(entry));
        }

        // Implicit tags replace the sequence tags: an application-class tag 16 wraps [INTEGER 1, a
        // context-class tag 16 wrapping the entry sequences].
        DLTaggedObject entitlementTag = new DLTaggedObject(false, BERTags.APPLICATION, BERTags.SEQUENCE,
                new DLSequence(new ASN1Encodable[]{
                        new ASN1Integer(1),
                        new DLTaggedObject(false, BERTags.CONTEXT_SPECIFIC, BERTags.SEQUENCE,
                                new DLSequence(entries.toArray(new ASN1Encodable[0]))
                        )})
        );

        ByteArrayOutputStream entitlementOutput = new ByteArrayOutputStream();
        // DER gives one fixed byte form for each structure.
        var derOutput = ASN1OutputStream.create(entitlementOutput, ASN1Encoding.DER);
        try {
            derOutput.writeObject(entitlementTag);
        } catch (IOException e) {
            // Encoding failures surface as BuildException, so the build stops.
            throw new BuildException(e);
        }
        return entitlementOutput.toByteArray();
    }

    @NotNull
    private static DERSequence encodeEntry(Map.Entry<String, NSObject> entry) throws BuildException {
        NSObject value = entry.getValue();
        // Each accepted plist type maps to one ASN.1 type; the switch throws for anything else,
        // including non-boolean numbers.
        ASN1Primitive asn1Value = switch (value) {
            case NSArray arr -> {
                // Arrays become a DER sequence of UTF-8 strings in their original order; the first
                // non-string element aborts, with the key in the message.
                ASN1Primitive[] array = new ASN1Primitive[arr.getArray().length];
                for (int i = 0; i < arr.getArray().length; ++i) {
                    NSObject aValue = arr.getArray()[i];
                    if (aValue instanceof NSString str) {
                        array[i] = new DERUTF8String(str.getContent());
                    } else {
                        throw new BuildException("Entitlement array " + entry.getKey() + " contains unsupported value type " + aValue.getClass() + ". Contact support@ej-technologies.com.");
                    }
                }
                yield new DERSequence(array);
            }
            case NSNumber number -> {
                if (number.isBoolean()) {
                    yield number.boolValue() ? ASN1Boolean.TRUE : ASN1Boolean.FALSE;
                } else {
                    throw new BuildException(entry.getKey() + " contains unsupported number type " + number.type() + ". Contact support@ej-technologies.com.");
                }
            }
            case NSString str -> new DERUTF8String(str.getContent());
            default -> throw new BuildException(entry.getKey() + " contains unsupported value type " + value.getClass() + ". Contact support@ej-technologies.com.");
        };
        // Each entry is SEQUENCE { UTF8String key, value }.
        return new DERSequence(new ASN1Primitive[]{
                new DERUTF8String(entry.getKey()),
                asn1Value
        });
    }
}
