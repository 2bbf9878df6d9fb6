/*
 * Produces DER-encoded CMS signed data for Windows code signing. Callers stream file bytes into
 * the shared MessageDigest through update, then signDigest finishes the hash and passes it to
 * signHash, which wraps it in an IndirectDataContent. signData signs that content with the first
 * certificate of the chain while holding the chain lock and an open session, and
 * addCounterSignature then sends the signature to a timestamp server and attaches the returned
 * signer info as an unsigned counter-signature. signCtl reuses signData for raw bytes typed with
 * ctlOid and skips timestamping. Because the digest is one instance, a signer can hash only one
 * stream at a time.
 */
package com.install4j.codesigning.windows;

import com.install4j.api.context.UserCanceledException;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;
import com.install4j.codesigning.CmsUtils;
import com.install4j.codesigning.IndirectDataContent;
import com.install4j.security.CertificateChain;
import com.install4j.security.DigestType;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.SignerConfig;
import com.install4j.runtime.installer.helper.content.Downloader;
import com.jidesoft.utils.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CmsSigner {
    private static final ASN1ObjectIdentifier STATEMENT_TYPE_OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.2.1.11");
    private static final ASN1ObjectIdentifier INDIVIDUAL_CODE_SIGNING_OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.2.1.21");
    private static final ASN1ObjectIdentifier COMMERCIAL_CODE_SIGNING_OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.2.1.22");
    private static final ASN1ObjectIdentifier TIME_STAMP_REQUEST_OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.3.2.1");
    private static final ASN1ObjectIdentifier OPUS_INFO_OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.2.1.12");

    private CertificateChain chain;
    private DigestType digestType;
    private boolean commercial;
    private Logger logger;
    /**
     * Read only by signData's check on a chain that holds a single certificate.
     */
    private final boolean allowSelfSigned;
    private final SignerConfig signerConfig;

    /**
     * Collects every byte passed to update; signDigest calls digest(), which returns the hash and
     * resets the instance, so the next stream starts empty.
     */
    private MessageDigest digest;

    public CmsSigner(CertificateChain certificateChain, DigestType digest, boolean commercial, @Nullable SignerConfig signerConfig, @NotNull Logger logger, boolean allowSelfSigned) throws Pkcs11Exception {
        chain = certificateChain;
        digestType = digest;
        this.commercial = commercial;
        this.logger = logger;
        this.signerConfig = signerConfig;
        this.allowSelfSigned = allowSelfSigned;
        try {
            // An algorithm unknown to the JDK surfaces as Pkcs11Exception, the same wrapper
            // signHash and signCtl use for non-build failures.
            this.digest = MessageDigest.getInstance(digest.getAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            throw new Pkcs11Exception(e);
        }
    }

    public byte[] signDigest(boolean msiPackage, @Nullable String programName) throws Pkcs11Exception, BuildException {
        // Must follow all update calls for the file, since the hash is finalized here; msiPackage
        // only chooses between the MSI and PE package types.
        return signHash(digest.digest(), msiPackage ? IndirectDataContent.PackageType.MSI : IndirectDataContent.PackageType.PE, programName);
    }

    public byte[] signHash(byte[] hash, IndirectDataContent.PackageType packageType, @Nullable String programName) throws Pkcs11Exception, BuildException {
        try {
            IndirectDataContent indirectDataContent = new IndirectDataContent(hash, digestType.getOid(), packageType);
            CMSTypedData data;
            Attribute opusInfo;
            // For APPX the signed content is the byte array from computeDigest, typed with the
            // indirect-data OID, and an empty opus info is always added; other types sign the
            // IndirectDataContent itself.
            if (packageType == IndirectDataContent.PackageType.APPX) {
                // appx signing uses a slight different scheme
                data = new CMSProcessableByteArray(IndirectDataContent.SPC_INDIRECT_DATA_OID, indirectDataContent.computeDigest());
                opusInfo = createEmptyOpusInfo();
            } else {
                data = indirectDataContent;
                // Without a program name no opus-info attribute is added at all.
                opusInfo = programName != null ? createOpusInfo(programName) : null;
            }
            CMSSignedData cmsSignedData = signData(data, opusInfo);
            // Timestamping comes after signing because the request carries the finished signature
            // bytes; with no timestamp URL the signed data comes back unchanged.
            CMSSignedData counterSignedData = addCounterSignature(cmsSignedData);
            return counterSignedData.getEncoded(ASN1Encoding.DER);
        } catch (BuildException e) {
            // BuildException, which covers cancellation, passes through unwrapped so callers can
            // tell it apart from signing failures.
            throw e;
        } catch (Exception e) {
            throw new Pkcs11Exception(e);
        }
    }

    private static Attribute createEmptyOpusInfo() {
        // An opus-info attribute whose single value is an empty sequence.
        return new Attribute(OPUS_INFO_OID, new DERSet(new DERSequence()));
    }

    private static Attribute createOpusInfo(String programName) {
        // The program name is stored as a BMP string under an implicit [0] tag, nested inside an
        // explicit [0] tag within the attribute's sequence.
        return new Attribute(OPUS_INFO_OID, new DERSet(
                new DERSequence(
                        new DERTaggedObject(0,
                                new DERTaggedObject(false, 0,
                                        new DERBMPString(programName)
                                ))
                )));
    }

    public byte[] signCtl(byte[] bytes) throws Pkcs11Exception, BuildException {
        ASN1ObjectIdentifier ctlOid = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.10.1");
        try {
            // Signs the given bytes as encapsulated content with an empty opus info and no
            // counter-signature, then passes the encoding through CmsUtils.normalizeSignedData.
            return CmsUtils.normalizeSignedData(signData(new CMSProcessableByteArray(ctlOid, bytes), createEmptyOpusInfo()).getEncoded(ASN1Encoding.DER));
        } catch (BuildException e) {
            throw e;
        } catch (Exception e) {
            throw new Pkcs11Exception(e);
        }
    }

    private CMSSignedData signData(CMSTypedData data, @Nullable Attribute opusInfo) throws Exception {
        // The lock is taken before the try, so the finally unlocks it even when openSession or any
        // later step throws.
        CertificateChain.CertificateChainEntry.lock();
        try (CertificateChain.Session ignored = chain.openSession(logger)) {
            if (chain.getCertificates().isEmpty()) {
                throw new BuildException(chain.getDescription() + " contains no certificates.");
            }
            // A lone certificate whose issuer differs from its subject is rejected as an
            // incomplete chain unless allowSelfSigned is set; one with equal issuer and subject
            // passes either way.
            if (chain.getCertificates().size() == 1) {
                X509Certificate cert = chain.getCertificates().getFirst();
                if (!allowSelfSigned && !Objects.equals(cert.getIssuerX500Principal(), cert.getSubjectX500Principal())) {
                    throw chain.createChainIncompleteException();
                }
            }
            // The first certificate of the chain is used as the signer certificate; the whole
            // chain is embedded through certStore.
            X509Certificate cert = chain.getCertificates().getFirst();

            JcaCertStore certStore = new JcaCertStore(chain.getCertificates());

            ASN1EncodableVector extraAttrs = new ASN1EncodableVector();
            // The statement-type attribute carries exactly one OID, chosen by the commercial flag.
            extraAttrs.add(new Attribute(STATEMENT_TYPE_OID, new DERSet(new DERSequence(commercial ? COMMERCIAL_CODE_SIGNING_OID : INDIVIDUAL_CODE_SIGNING_OID))));

            if (opusInfo != null) {
                extraAttrs.add(opusInfo);
            }

            // Keeps the standard attributes the default generator adds but drops signing time and
            // CMS algorithm protection, so the signed attributes hold only the remaining standard
            // ones plus extraAttrs.
            DefaultSignedAttributeTableGenerator signedAttributeGenerator = new DefaultSignedAttributeTableGenerator(new AttributeTable(extraAttrs)) {
                @Override
                protected Hashtable createStandardAttributeTable(Map parameters) {
                    Hashtable attrs = super.createStandardAttributeTable(parameters);
                    attrs.remove(CMSAttributes.signingTime);
                    attrs.remove(CMSAttributes.cmsAlgorithmProtect);
                    return attrs;
                }
            };

            // Digests are computed with the BouncyCastle provider, while the signature itself uses
            // the chain's provider because the private key may live in a token or keystore.
            JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
            signerInfoGeneratorBuilder.setSignedAttributeGenerator(signedAttributeGenerator);

            PrivateKey pk = chain.getPrivateKey();
            // The signature algorithm depends on both the digest type and the key, so the same
            // DigestType can yield different algorithms for different key kinds.
            ContentSigner contentSigner = new JcaContentSignerBuilder(digestType.getSignatureAlgorithm(pk)).setProvider(chain.getProvider()).build(pk);

            CMSSignedDataGenerator signedDataGenerator = new CMSSignedDataGenerator();
            signedDataGenerator.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(contentSigner, cert));
            signedDataGenerator.addCertificates(certStore);

            // The true flag encapsulates the content inside the signed data instead of producing a
            // detached signature.
            return signedDataGenerator.generate(data, true);
        } finally {
            CertificateChain.CertificateChainEntry.unlock();
        }
    }

    private CMSSignedData addCounterSignature(CMSSignedData signedData) throws BuildException {
        // Timestamping is optional: a missing config or URL returns the signature as it is.
        if (signerConfig == null || signerConfig.getTimestampUrl() == null) {
            return signedData;
        }
        Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
        // Only a single signer can be counter-signed; any other count leaves the data unchanged.
        if (signers.size() != 1) {
            return signedData;
        }
        SignerInformation si = signers.iterator().next();
        try {
            // The timestamp request covers the signer's signature bytes; fetchWithRetry supplies
            // each server string to requestTimestamp.
            CMSSignedData timestampTokenData = new CMSSignedData(signerConfig.fetchWithRetry(logger, s -> requestTimestamp(si.getSignature(), s)));

            // A token without exactly one signer is ignored, and the signature stays without a
            // timestamp.
            if (timestampTokenData.getSignerInfos().getSigners().size() != 1) {
                return signedData;
            }

            SignerInformation timestampSig = timestampTokenData.getSignerInfos().getSigners().iterator().next();
            AttributeTable unsignedAttrs = si.getUnsignedAttributes();
            if (unsignedAttrs == null) {
                unsignedAttrs = new AttributeTable(new Hashtable());
            }
            // The token's signer info becomes a counterSignature attribute added to any unsigned
            // attributes already present.
            unsignedAttrs = unsignedAttrs.add(PKCSObjectIdentifiers.pkcs_9_at_counterSignature, timestampSig.toASN1Structure());

            SignerInformation newSi = SignerInformation.replaceUnsignedAttributes(si, unsignedAttrs);
            CMSSignedData newSignedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(Collections.singleton(newSi)));

            // The certificate list becomes the signer's certificates followed by the timestamp
            // token's certificates in reverse of the order the token returned them.
            ArrayList<X509CertificateHolder> certHolders = new ArrayList<>(newSignedData.getCertificates().getMatches(null));
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> counterSignatureCertHolders = new ArrayList<>(timestampTokenData.getCertificates().getMatches(null));
            Collections.reverse((List<?>) counterSignatureCertHolders);
            certHolders.addAll(counterSignatureCertHolders);

            return CMSSignedData.replaceCertificatesAndCRLs(newSignedData, selector -> certHolders, null, null);
        } catch (BuildException e) {
            throw e;
        } catch (Throwable e) {
            // Any other failure, runtime errors included, is reported as a BuildException that
            // carries the cause text.
            throw new BuildException("error during counter signing: " + e, e);
        }
    }

    private byte[] requestTimestamp(byte[] signature, String server) throws IOException, BuildException {
        // The request is a sequence of TIME_STAMP_REQUEST_OID and a data content info whose
        // explicit [0] octet string holds the signature.
        ASN1Encodable request = new DERSequence(new ASN1Encodable[]{
                TIME_STAMP_REQUEST_OID, new DERSequence(new ASN1Encodable[]{
                PKCSObjectIdentifiers.data, new DERTaggedObject(0, new DEROctetString(signature))
        })
        });
        byte[] encoded = request.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        // The DER bytes are sent as Base64 text, and the response at the end is decoded from
        // Base64 in the same way.
        byte[] encodedBase64 = Base64.encodeBytes(encoded).getBytes(StandardCharsets.UTF_8);

        try (Downloader downloader = new Downloader(signerConfig.getTimeout(), null)) {
            try {
                downloader.connect(server, (connection) -> {
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    connection.setRequestProperty("Accept", "application/octet-stream");
                    connection.setRequestProperty("User-Agent", "Transport");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setDoOutput(encodedBase64);
                });
            } catch (IOException e) {
                // Connection failures keep their message but add how to configure other timestamp
                // URLs and which URL is current.
                throw new IOException(e.getMessage() + "\n" + "You can set a different timestamp signing service by setting the VM parameter -Dinstall4j.timestampUrl=http://... in bin/install4j.vmoptions\nor by setting the compiler variable sys.ext.timestampUrl in your project. Multiple URLs can be separated by semicolons and will be tried in sequence.\n" +
                        "The current URL is \"" + signerConfig.getTimestampUrl() + "\".", e);
            } catch (UserCanceledException e) {
                // User cancellation becomes a BuildException constructed with true rather than an
                // IOException.
                throw new BuildException(true);
            }
            return Base64.decode(SignerConfig.readResponse(downloader).toString());
        }
    }

    /**
     * Feeds the shared digest; calls must come in file order and before signDigest.
     */
    public void update(byte[] bytes) {
        digest.update(bytes);
    }

    public void update(byte[] bytes, int offset, int length) {
        digest.update(bytes, offset, length);
    }

    /**
     * Returns the live instance, so updating or resetting it changes what signDigest signs.
     */
    public MessageDigest getDigest() {
        return digest;
    }
}
