/*
 * Builds the DER content of an SPC indirect data structure for CMS signing. The constructor picks
 * a fixed data sequence by package type and pairs it with the caller's digest and digest algorithm
 * OID. The result is held in one final field: write encodes it, getContent returns it as is, and
 * computeDigest re-encodes it for CmsUtils.stripHeader. getContentType always reports the indirect
 * data OID.
 */
package com.install4j.codesigning;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedData;
import org.jetbrains.annotations.NotNull;

/**
 * CMS content of the SPC indirect data type: a package-specific data sequence followed by a
 * DigestInfo holding the digest OID with NULL parameters and the digest octets.
 */
public class IndirectDataContent implements CMSTypedData {
    public static final ASN1ObjectIdentifier SPC_INDIRECT_DATA_OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.2.1.4");
    /**
     * Used only by the PE sequence.
     */
    private static final ASN1ObjectIdentifier PE_IMAGE_DATA_OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.2.1.15");
    /**
     * Shared by the MSI and APPX sequences, which differ only in their first integer and 16-byte
     * octet string.
     */
    private static final ASN1ObjectIdentifier SIP_INFO_OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.2.1.30");

    private final ASN1Object content;

    /**
     * APPX is the type AppxSigner passes to CmsSigner.signHash along with its tagged hash blob.
     */
    public enum PackageType {
        MSI,
        APPX,
        PE
    }

    public IndirectDataContent(byte[] digest, ASN1ObjectIdentifier digestOid, PackageType packageType) throws IOException {
        // The switch covers every PackageType; a new constant fails compilation until a sequence
        // is added for it.
        ASN1Encodable data = switch (packageType) {
            case MSI -> buildMsiSequence();
            case APPX -> buildAppxSequence();
            case PE -> buildPeSequence();
        };
        // The digest bytes are wrapped unchanged and their length is not checked against
        // digestOid, so the caller must supply a digest made with that algorithm.
        content = new DERSequence(new ASN1Encodable[] {
                data,
                new DERSequence(new ASN1Encodable[] {
                        new DERSequence(new ASN1Encodable[] { digestOid, DERNull.INSTANCE }),
                        new DEROctetString(digest) }) });
    }

    @NotNull
    private static DERSequence buildMsiSequence() {
        // These values are fixed; any change alters the signed content.
        return new DERSequence(new ASN1Encodable[] {
                SIP_INFO_OID,
                new DERSequence(new ASN1Encodable[] {
                        new ASN1Integer(1),
                        new DEROctetString(new byte[] { -15, 16, 12, 0, 0, 0, 0, 0, -64, 0, 0, 0, 0, 0, 0, 70 }),
                        new ASN1Integer(0),
                        new ASN1Integer(0),
                        new ASN1Integer(0),
                        new ASN1Integer(0),
                        new ASN1Integer(0)
                })
        });
    }

    @NotNull
    private static DERSequence buildAppxSequence() {
        // Same layout as the MSI sequence: the OID, then a version-like integer, a 16-byte octet
        // string and five zero integers, all fixed.
        return new DERSequence(new ASN1Encodable[] {
                SIP_INFO_OID,
                new DERSequence(new ASN1Encodable[] {
                        new ASN1Integer(16842752L),
                        new DEROctetString(new byte[] { 75, -33, -59, 10, 7, -50, -30, 77, -73, 110, 35, -56, 57, -96, -97, -47 }),
                        new ASN1Integer(0L),
                        new ASN1Integer(0L),
                        new ASN1Integer(0L),
                        new ASN1Integer(0L),
                        new ASN1Integer(0L)
                })
        });
    }

    @NotNull
    private static DERSequence buildPeSequence() {
        // The PE data pairs an empty bit string with nested tags: explicit [0] around explicit [2]
        // around an implicit [0] BMP string.
        return new DERSequence(new ASN1Encodable[] {
                PE_IMAGE_DATA_OID,
                new DERSequence(new ASN1Encodable[] {
                        new DERBitString(new byte[0]),
                        new DERTaggedObject(0, new DERTaggedObject(2, new DERTaggedObject(false, 0, new DERBMPString("<<<Obsolete>>>")))) }) });
    }


    @Override
    public ASN1ObjectIdentifier getContentType() {
        return SPC_INDIRECT_DATA_OID;
    }

    /**
     * The encoding is rebuilt on every call rather than cached, which is cheap for this small
     * structure.
     */
    @Override
    public void write(OutputStream outputStream) throws IOException, CMSException {
        // DER gives a unique encoding, so every call writes the same bytes.
        outputStream.write(content.getEncoded("DER"));
    }

    @Override
    public Object getContent() {
        // Returns the shared ASN.1 object itself, so a caller must not alter it.
        return content;
    }

    /**
     * Derived from the same DER encoding that write emits.
     */
    public byte[] computeDigest() throws IOException {
        // Encodes afresh on each call, so repeated calls give equal arrays.
        return CmsUtils.stripHeader(content.getEncoded("DER"));
    }
}
