/*
 * Reads and rewrites CMS SignedData blobs with Bouncy Castle. extractSignature and
 * addUnsignedAttribute parse the blob and insist on exactly one signer through the shared helpers
 * parseSingleSigner and getSingleSigner. normalizeSignedData works at the raw ASN.1 level instead:
 * it rebuilds the SignedData sequence with version 1, NULL algorithm parameters and a
 * sequence-typed encapsulated content. wrapInSequence supports that rebuild, and stripHeader does
 * the reverse DER operation for callers.
 */
package com.install4j.codesigning;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

public final class CmsUtils {

    private CmsUtils() {
    }

    /**
     * Extract the raw signature bytes from a CMS SignedData blob.
     */
    static byte[] extractSignature(byte[] cmsBytes) throws CMSException {
        // Fails with CMSException when the blob has zero or several signers, because
        // getSingleSigner enforces the count.
        SignerInformation singleSigner = parseSingleSigner(cmsBytes);
        return singleSigner.getSignature();
    }

    /**
     * Parses the blob, rebuilds the single signer with the extra unsigned attribute, swaps it into
     * the signed data and returns the new encoding. The signed attributes and the signature value
     * stay as they were.
     */
    static byte[] addUnsignedAttribute(byte[] cmsBytes, Attribute attribute) throws CMSException, IOException {
        CMSSignedData singleSignedData = new CMSSignedData(cmsBytes);
        SignerInformation si = getSingleSigner(singleSignedData);
        AttributeTable unsignedAttributes = si.getUnsignedAttributes();
        // A signer with no unsigned attributes yields null here, so the new attribute starts from
        // an empty table.
        if (unsignedAttributes == null)
            unsignedAttributes = new AttributeTable(new Hashtable<>());
        // Only the first element of the attribute's value set is carried over; any further values
        // are dropped.
        unsignedAttributes = unsignedAttributes.add(attribute.getAttrType(), attribute.getAttrValues().getObjectAt(0));
        SignerInformation newSignerInformation = SignerInformation.replaceUnsignedAttributes(si, unsignedAttributes);

        // The new store holds just the rewritten signer, matching the one-signer rule checked
        // above.
        SignerInformationStore newSigners = new SignerInformationStore(Collections.singleton(newSignerInformation));
        CMSSignedData newSignedData = CMSSignedData.replaceSigners(singleSignedData, newSigners);

        return newSignedData.getEncoded();
    }

    private static SignerInformation parseSingleSigner(byte[] cmsBytes) throws CMSException {
        CMSSignedData signedData = new CMSSignedData(cmsBytes);
        return getSingleSigner(signedData);
    }

    private static SignerInformation getSingleSigner(CMSSignedData signedData) throws CMSException {
        Collection<SignerInformation> signerInfos = signedData.getSignerInfos().getSigners();
        // Both an empty signer set and more than one signer are rejected, with the count in the
        // message.
        if (signerInfos.size() != 1) {
            throw new CMSException("Expected exactly one SignerInfo, found " + signerInfos.size());
        }
        return signerInfos.iterator().next();
    }

    /**
     * Rebuilds a CMS SignedData structure.
     * <p>
     * Digest algorithm identifiers get NULL parameters, the sha256WithRSAEncryption OID (1.2.840.113549.1.1.11)
     * in the signer infos is replaced by the plain RSA encryption OID (1.2.840.113549.1.1.1), and
     * encapsulated content stored as an OCTET STRING is parsed as a sequence.
     *
     * @param signedData the raw CMS SignedData bytes
     * @return the DER encoded, rebuilt CMS SignedData bytes
     */
    public static byte[] normalizeSignedData(byte[] signedData) throws IOException {
        // The outer ContentInfo is parsed first, and its content is then read as SignedData.
        ContentInfo contentInfo = ContentInfo.getInstance(ASN1Primitive.fromByteArray(signedData));
        SignedData sd = SignedData.getInstance(contentInfo.getContent());

        ContentInfo eci = sd.getEncapContentInfo();
        ASN1Sequence content;
        // An OCTET STRING payload is taken to hold the body of a sequence: wrapInSequence prepends
        // a sequence tag and length so fromByteArray can parse it.
        if (eci.getContent() instanceof ASN1OctetString) {
            // wrap the OCTET STRING payload in a sequence header and parse it as a sequence
            content = (ASN1Sequence) (Object) ASN1Primitive.fromByteArray(wrapInSequence(((ASN1OctetString) eci.getContent()).getOctets()));
        } else {
            content = ASN1Sequence.getInstance(eci.getContent());
        }
        ContentInfo ci = new ContentInfo(eci.getContentType(), content);

        ASN1EncodableVector wrapped = new ASN1EncodableVector();
        // The version is always written as 1, whatever the input carried.
        wrapped.add(new ASN1Integer(1));
        // Fields are added in SignedData order: version, digest algorithms, encapsulated content,
        // optional certificates and CRLs, then signer infos.
        wrapped.add(normalizeDigestAlgorithms(sd.getDigestAlgorithms()));
        wrapped.add(ci.toASN1Primitive());
        // Certificates and CRLs are re-added as implicit tags [0] and [1] only when the input has
        // them.
        if (sd.getCertificates() != null) {
            wrapped.add(new DERTaggedObject(false, 0, sd.getCertificates()));
        }
        if (sd.getCRLs() != null) {
            wrapped.add(new DERTaggedObject(false, 1, sd.getCRLs()));
        }

        wrapped.add(rewriteSignatureAlgorithms(sd.getSignerInfos()));
        // The outer content type is kept, and the rebuilt structure is encoded as DER.
        return new ContentInfo(contentInfo.getContentType(), new DERSequence(wrapped)).getEncoded("DER");
    }

    /**
     * Copies every element of each SignerInfo. An element that parses as an AlgorithmIdentifier is
     * replaced by the same OID with NULL parameters, and sha256WithRSAEncryption is mapped to
     * rsaEncryption on the way.
     */
    private static ASN1Set rewriteSignatureAlgorithms(ASN1Set signerInfos) {
        final ASN1ObjectIdentifier rsaWithSha256Oid = new ASN1ObjectIdentifier("1.2.840.113549.1.1.11");
        final ASN1ObjectIdentifier rsaOid = new ASN1ObjectIdentifier("1.2.840.113549.1.1.1");
        ASN1EncodableVector newSignerInfos = new ASN1EncodableVector();
        for (int i = 0; i < signerInfos.size(); i++) {
            ASN1Sequence signerInfo = ASN1Sequence.getInstance(signerInfos.getObjectAt(i));
            ASN1EncodableVector newSignerInfo = new ASN1EncodableVector();
            for (int j = 0; j < signerInfo.size(); j++) {
                ASN1Encodable element = signerInfo.getObjectAt(j);
                // For example, an IssuerAndSerialNumber is a two-item sequence whose first item is
                // a Name rather than an OID, so it yields null and is copied unchanged. Tagged
                // attribute sets are not sequences and are copied as well.
                AlgorithmIdentifier ai = toAlgorithmIdentifier(element);
                if (ai != null) {
                    ASN1ObjectIdentifier oid = rsaWithSha256Oid.equals(ai.getAlgorithm()) ? rsaOid : ai.getAlgorithm();
                    newSignerInfo.add(new AlgorithmIdentifier(oid, DERNull.INSTANCE));
                } else {
                    newSignerInfo.add(element);
                }
            }
            newSignerInfos.add(new DERSequence(newSignerInfo));
        }
        return new DERSet(newSignerInfos);
    }

    /**
     * Returns non-null only for a sequence of one or two items that starts with an OID and that
     * AlgorithmIdentifier.getInstance accepts; everything else gives null.
     */
    private static AlgorithmIdentifier toAlgorithmIdentifier(ASN1Encodable object) {
        ASN1Primitive asn1Primitive = object.toASN1Primitive();
        if (asn1Primitive instanceof ASN1Sequence) {
            ASN1Sequence sequence = (ASN1Sequence) asn1Primitive;
            if (sequence.size() == 0 || sequence.size() > 2) {
                return null;
            }
            if (!(sequence.getObjectAt(0).toASN1Primitive() instanceof ASN1ObjectIdentifier)) {
                return null;
            }
            try {
                return AlgorithmIdentifier.getInstance(sequence);
            } catch (IllegalArgumentException ignore) {
                return null;
            }
        } else {
            return null;
        }
    }

    // strips the tag and length bytes of a DER element
    public static byte[] stripHeader(byte[] src) {
        // Skips one tag byte and reads the first length byte. In long form its low seven bits
        // count the further length bytes. Example: 30 82 01 00 … gives i = 1 + 1 + 2 = 4, so all
        // bytes from index 4 on are returned. The length value itself is not read.
        int i = 1;
        int b = src[i++] & 0xff;
        if ((b & 0x80) != 0) {
            i += b & 0x7f;
        }
        byte[] newArray = new byte[src.length - i];
        System.arraycopy(src, i, newArray, 0, newArray.length);
        return newArray;
    }

    /**
     * Builds a DER sequence header with a definite length. Below 128 the short form is used;
     * otherwise 0x81 to 0x84 announces one to four big-endian length bytes. Example: 300 bytes
     * gives 30 82 01 2C followed by the data.
     */
    private static byte[] wrapInSequence(byte[] data) {
        int length = data.length;
        final byte[] contentLenPrefix;

        if (length < 128) {
            contentLenPrefix = new byte[]{0x30, (byte) length};
        } else if (length < 256) {
            contentLenPrefix = new byte[]{0x30, (byte) 0x81, (byte) length};
        } else if (length < 65536) {
            contentLenPrefix = new byte[]{0x30, (byte) 0x82,
                    (byte) (length >> 8), (byte) length};
        } else if (length < 16777216) {
            contentLenPrefix = new byte[]{0x30, (byte) 0x83,
                    (byte) (length >> 16), (byte) (length >> 8), (byte) length};
        } else {
            // The top length byte uses an unsigned shift.
            contentLenPrefix = new byte[]{0x30, (byte) 0x84,
                    (byte) (length >>> 24), (byte) (length >> 16),
                    (byte) (length >> 8), (byte) length};
        }

        byte[] result = new byte[contentLenPrefix.length + length];
        System.arraycopy(contentLenPrefix, 0, result, 0, contentLenPrefix.length);
        System.arraycopy(data, 0, result, contentLenPrefix.length, length);
        return result;
    }

    /**
     * Keeps each digest OID in its original order and replaces its parameters with NULL, so the
     * set keeps the same number of entries.
     */
    private static ASN1Set normalizeDigestAlgorithms(ASN1Set digestAlgorithms) {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        for (int i = 0; i < digestAlgorithms.size(); i++) {
            AlgorithmIdentifier algorithm = AlgorithmIdentifier.getInstance(digestAlgorithms.getObjectAt(i));
            vector.add(new AlgorithmIdentifier(algorithm.getAlgorithm(), DERNull.INSTANCE));
        }
        return new DERSet(vector);
    }

}
