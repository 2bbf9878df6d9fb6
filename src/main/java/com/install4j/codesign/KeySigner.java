/*
 * Builds a detached CMS signature over code directory bytes with the key holder's private key and
 * certificate chain. sign opens a key holder session and may add signed attributes that list the
 * alternate code directory hashes in two forms. It then signs with Bouncy Castle and, when a
 * timestamp URL is configured, adds a timestamp token over the signature as an unsigned attribute.
 * getTeamId reads from the first certificate.
 */
package com.install4j.codesign;

import com.install4j.launcher.Logger;
import com.install4j.security.CertificateChain;
import com.install4j.security.DigestType;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.SignerConfig;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the detached CMS signature over a code directory with a signing key, adding the hashes
 * of the alternate code directories and, when a timestamp URL is set, an RFC 3161 timestamp.
 */
class KeySigner {
    private static final ASN1ObjectIdentifier CD_HASHES_PLIST_OID = new ASN1ObjectIdentifier("1.2.840.113635.100.9.1");
    private static final ASN1ObjectIdentifier CD_HASHES_OID = new ASN1ObjectIdentifier("1.2.840.113635.100.9.2");

    private final SigningKeyHolder signingKeyHolder;
    private final DigestType digestType;
    private final SignerConfig config;
    private final Logger logger;
    /**
     * Loaded once in the constructor; the first certificate is the signing certificate, and the
     * whole list goes into the signature.
     */
    private final List<X509Certificate> certificates;

    KeySigner(SigningKeyHolder signingKeyHolder, DigestType digestType, @Nullable SignerConfig config, @Nullable String identifier, Logger logger) throws Pkcs11Exception {
        this.signingKeyHolder = signingKeyHolder;
        this.digestType = digestType;
        this.config = config;
        this.logger = logger;
        // Any failure to load the certificates, runtime exceptions included, surfaces as a
        // Pkcs11Exception.
        try {
            certificates = signingKeyHolder.getCertificates();
        } catch (Exception e) {
            throw new Pkcs11Exception(e);
        }
    }

    List<X509Certificate> getCertificateChain() {
        return certificates;
    }

    /**
     * The organizational unit of the signing certificate, or "" when it has none.
     */
    String getTeamId() {
        try {
            // LdapName parses the RFC 2253 subject name and the first OU in its RDN list wins; an
            // empty chain or a parse error lands in the catch and gives "".
            for (Rdn rdn : new LdapName(certificates.getFirst().getSubjectX500Principal().getName()).getRdns()) {
                if ("OU".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (Exception e) {
            logger.verbose("Cannot read the team id: " + e);
        }
        return "";
    }

    byte[] sign(byte[] codeDirectory, @Nullable Map<DigestType, byte[]> codeDirectoryHashes) throws Pkcs11Exception {
        // The session stays open for the whole signature, including the timestamp request, and is
        // closed on every exit.
        try (CertificateChain.Session ignored = signingKeyHolder.sign(logger)) {
            ASN1EncodableVector attributes = new ASN1EncodableVector();
            // Null hashes add no custom attributes; the generator still adds its default signed
            // attributes.
            if (codeDirectoryHashes != null) {
                StringBuilder plist = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<dict>\n\t<key>cdhashes</key>\n\t<array>\n");
                ASN1EncodableVector hashes = new ASN1EncodableVector();
                for (Map.Entry<DigestType, byte[]> entry : codeDirectoryHashes.entrySet()) {
                    // The plist lists the base64 of each digest as CodeSigner truncates it, while
                    // the ASN.1 set pairs each digest type's OID with the full digest; both follow
                    // the map's iteration order.
                    plist.append("\t\t<data>\n\t\t").append(Base64.getEncoder().encodeToString(CodeSigner.truncateDigest(entry.getValue()))).append("\n\t\t</data>\n");
                    hashes.add(new DERSequence(new ASN1Encodable[]{entry.getKey().getOid(), new DEROctetString(entry.getValue())}));
                }
                plist.append("\t</array>\n</dict>\n</plist>\n");
                attributes.add(new Attribute(CD_HASHES_PLIST_OID, new DERSet(new DEROctetString(plist.toString().getBytes(StandardCharsets.UTF_8)))));
                attributes.add(new Attribute(CD_HASHES_OID, new DERSet(hashes)));
            }
            PrivateKey privateKey = signingKeyHolder.getPrivateKey();
            // Digest calculation uses the provider registered as "BC", while the content signer
            // below uses the key holder's provider for the private-key operation.
            JcaSignerInfoGeneratorBuilder signerInfoBuilder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
            signerInfoBuilder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)));
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(signerInfoBuilder.build(
                    new JcaContentSignerBuilder(digestType.getSignatureAlgorithm(privateKey)).setProvider(signingKeyHolder.getProvider()).build(privateKey), certificates.getFirst()));
            generator.addCertificates(new JcaCertStore(certificates));
            // Passing false keeps the code directory out of the signature, making it detached.
            CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(codeDirectory), false);

            if (config != null && config.getTimestampUrl() != null) {
                // The signer's signature value is digested with the same digest type and
                // timestamped; this must follow generation because the token covers the finished
                // signature.
                SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
                byte[] token = new TimestampClient(config, logger).requestTimestamp(digestType.digest(signer.getSignature()), digestType);
                AttributeTable unsignedAttributes = new AttributeTable(new ASN1EncodableVector())
                        .add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, ASN1Primitive.fromByteArray(token));
                // replaceSigners rebuilds the signed data with a signer whose only unsigned
                // attribute is the timestamp token.
                signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(SignerInformation.replaceUnsignedAttributes(signer, unsignedAttributes)));
            }
            return signedData.getEncoded("DER");
        } catch (Pkcs11Exception e) {
            throw e;
        } catch (Exception e) {
            throw new Pkcs11Exception(e);
        }
    }
}
