/*
 * Signs a freshly built DER sequence through a CmsSigner that is created once in the constructor.
 * Each sign call builds a new request with a random 16-byte identifier and the current time, so
 * the signed content differs from call to call. The encoded sequence passes through
 * CmsUtils.stripHeader before signCtl receives it.
 */
package com.install4j.msix;

import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;
import com.install4j.security.CertificateChain;
import com.install4j.security.DigestType;
import com.install4j.security.Pkcs11Exception;
import com.install4j.codesigning.windows.CmsSigner;
import com.install4j.codesigning.CmsUtils;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Builds and signs a DER structure consisting of a usage identifier, a random list identifier,
 * the current time, a member algorithm and an empty entry list.
 */
public class SignatureBuilder {

    /**
     * Wrapped alone in a nested sequence that forms the first element of the structure.
     */
    private static final ASN1ObjectIdentifier CONTENT_OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.12.1.1");

    /**
     * Paired with an explicit NULL parameter in the AlgorithmIdentifier.
     */
    private static final ASN1ObjectIdentifier ALGORITHM_OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.12.1.3");

    private final CmsSigner signer;

    public SignatureBuilder(CertificateChain chain, DigestType digestType, boolean costlyPinRead,
                            Logger logger, boolean trace) throws Pkcs11Exception {
        // Creating the signer can already throw Pkcs11Exception, so construction fails before sign
        // can be called.
        signer = new CmsSigner(chain, digestType, costlyPinRead, null, logger, trace);
    }

    /**
     * Builds the unsigned structure and signs it.
     */
    public byte[] sign() throws Pkcs11Exception, BuildException {
        // signCtl may throw BuildException, while encoding failures while building the request
        // surface as Pkcs11Exception.
        return signer.signCtl(buildSignatureRequest());
    }

    private static byte[] buildSignatureRequest() throws Pkcs11Exception {
        try {
            ASN1EncodableVector content = new ASN1EncodableVector();
            content.add(new DERSequence(CONTENT_OID));
            byte[] listIdentifier = new byte[16];
            // A new SecureRandom on each call fills the 16-byte identifier.
            new SecureRandom().nextBytes(listIdentifier);
            content.add(new DEROctetString(listIdentifier));
            content.add(new ASN1UTCTime(new Date()));
            content.add(new AlgorithmIdentifier(ALGORITHM_OID, DERNull.INSTANCE));
            // The empty sequence is the entry list, so no members are included.
            content.add(new DERSequence());
            // Encoded with DER rules, then passed through CmsUtils.stripHeader before signing.
            return CmsUtils.stripHeader(new DERSequence(content).getEncoded("DER"));
        } catch (IOException ex) {
            // getEncoded declares IOException, which is rethrown as Pkcs11Exception so sign keeps
            // just its two checked exception types.
            throw new Pkcs11Exception(ex);
        }
    }
}
