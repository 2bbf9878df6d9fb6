/*
 * Produces a signature entry for a ZIP-based MSIX/APPX package. sign first hashes three named
 * entries (the code-integrity catalog only if present), then reads the package layout and hashes
 * the file bytes before and after its offset. These four or five SHA-256 digests are packed into a
 * tagged blob that CmsSigner signs. When a timestamp URL is configured, an RFC 3161 token over the
 * signature value is fetched and attached as an unsigned attribute. The result, prefixed with
 * PKCX, is written back into the package as AppxSignature.p7x using the same layout.
 */
package com.install4j.codesigning;

import com.install4j.api.context.UserCanceledException;
import com.install4j.compiler.appx.AppxPackageUtil;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;
import com.install4j.codesigning.windows.CmsSigner;
import com.install4j.runtime.installer.helper.content.Downloader;
import com.install4j.security.CertificateChain;
import com.install4j.security.DigestType;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.SignerConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.jetbrains.annotations.NotNull;

public class AppxSigner {
    private static final String SIGNATURE_FILE_NAME = "AppxSignature.p7x";
    /**
     * Four-byte tag placed in front of the normalized CMS bytes to form the content of the
     * signature entry.
     */
    private static final byte[] PKCX_HEADER = new byte[] { 'P', 'K', 'C', 'X' };
    /**
     * Tags used by buildHashBlob: APPX opens the blob once, and each of the five tags below labels
     * the 32-byte SHA-256 digest written right after it.
     */
    private static final byte[] APPX_HEADER = new byte[] { 'A', 'P', 'P', 'X' };
    private static final byte[] AXPC_HEADER = new byte[] { 'A', 'X', 'P', 'C' };
    private static final byte[] AXCD_HEADER = new byte[] { 'A', 'X', 'C', 'D' };
    private static final byte[] AXCT_HEADER = new byte[] { 'A', 'X', 'C', 'T' };
    private static final byte[] AXBM_HEADER = new byte[] { 'A', 'X', 'B', 'M' };
    private static final byte[] AXCI_HEADER = new byte[] { 'A', 'X', 'C', 'I' };
    /**
     * Attribute type under which addTimestamp stores the TSA token among the unsigned attributes
     * of the signature.
     */
    private static final ASN1ObjectIdentifier RFC3161_TIMESTAMP_OID = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.3.3.1");
    /**
     * Names the imprint algorithm in the timestamp request and has to match the SHA-256 digest
     * that createTimestampRequest computes.
     */
    private static final ASN1ObjectIdentifier SHA256_OID = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1");

    private final CmsSigner signer;
    private final SignerConfig tsaConfig;
    private final Logger logger;

    /**
     * CmsSigner is given a null config, so it does no timestamping of its own; tsaConfig is kept
     * here and is used only by addTimestamp and postRequest.
     */
    public AppxSigner(CertificateChain certificateChain, DigestType digestType, boolean commercial, SignerConfig signerConfig, @NotNull Logger logger, boolean debug) throws Pkcs11Exception {
        this.tsaConfig = signerConfig;
        this.logger = logger;
        signer = new CmsSigner(certificateChain, digestType, commercial, null, logger, debug);
    }

    /**
     * Order matters: all digests are taken from the unsigned file, and the file is rewritten only
     * at the end. A missing content-types or block-map entry aborts with an IOException before
     * anything is signed.
     */
    public void sign(File file) throws IOException, BuildException, Pkcs11Exception {
        byte[] contentTypesDigest;
        byte[] blockMapDigest;
        byte[] codeIntegrityDigest;

        try (ZipFile zipFile = ZipFile.builder().setFile(file).get()) {
            contentTypesDigest = digestEntry(zipFile, "[Content_Types].xml");
            blockMapDigest = digestEntry(zipFile, "AppxBlockMap.xml");
            // The code-integrity catalog is optional; a null digest makes buildHashBlob drop its
            // block rather than fail.
            codeIntegrityDigest = zipFile.getEntry("AppxMetadata/CodeIntegrity.cat") != null ? digestEntry(zipFile, "AppxMetadata/CodeIntegrity.cat") : null;
        }

        byte[] headerDigest;
        byte[] bodyDigest;
        AppxPackageUtil.Layout signedRegionLayout;
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
            signedRegionLayout = AppxPackageUtil.readLayout(randomAccessFile);

            // The header range is [0, offset) and the body range runs from offset to the current
            // end of the file, so together they cover every byte exactly once; an offset of zero
            // gives an empty header range.
            headerDigest = digestRange(randomAccessFile, 0, signedRegionLayout.getOffset());
            bodyDigest = digestRange(randomAccessFile, signedRegionLayout.getOffset(), file.length() - signedRegionLayout.getOffset());
        }

        byte[] hashData = buildHashBlob(headerDigest, bodyDigest, contentTypesDigest, blockMapDigest, codeIntegrityDigest);
        byte[] pkcsSignature = signer.signHash(hashData, IndirectDataContent.PackageType.APPX, null);

        // Timestamping is skipped both when no config was passed and when the config has no URL.
        if (tsaConfig != null && tsaConfig.getTimestampUrl() != null) {
            pkcsSignature = addTimestamp(pkcsSignature);
        }

        byte[] signatureFileContent = CmsUtils.normalizeSignedData(pkcsSignature);

        byte[] fullContent = new byte[PKCX_HEADER.length + signatureFileContent.length];
        System.arraycopy(PKCX_HEADER, 0, fullContent, 0, PKCX_HEADER.length);
        System.arraycopy(signatureFileContent, 0, fullContent, PKCX_HEADER.length, signatureFileContent.length);

        // The layout read before signing is passed along so the entry is placed relative to the
        // same offset that split the header and body digests.
        AppxPackageUtil.writeEntry(file, SIGNATURE_FILE_NAME, fullContent, signedRegionLayout);
    }

    /**
     * Wraps the TSA token into a one-element DER set under RFC3161_TIMESTAMP_OID and adds it as an
     * unsigned attribute, so the signed content stays unchanged. A CMSException surfaces as an
     * IOException.
     */
    private byte[] addTimestamp(byte[] pkcsSignature) throws IOException, BuildException {
        try {
            TimeStampToken timeStampToken = requestTimestamp(CmsUtils.extractSignature(pkcsSignature));
            byte[] encodedToken = timeStampToken.getEncoded();
            ASN1Encodable tstValue = ASN1Primitive.fromByteArray(encodedToken);
            Attribute tstAttribute = new Attribute(RFC3161_TIMESTAMP_OID, new DERSet(tstValue));
            return CmsUtils.addUnsignedAttribute(pkcsSignature, tstAttribute);
        } catch (CMSException e) {
            throw new IOException("Failed to embed RFC 3161 timestamp: " + e.getMessage(), e);
        }
    }

    /**
     * fetchWithRetry supplies the URL to postRequest. The returned bytes are parsed and checked
     * against the request before the token is used.
     */
    private TimeStampToken requestTimestamp(byte[] signatureValue) throws IOException, BuildException {
        TimeStampRequest request = createTimestampRequest(signatureValue);
        byte[] encodedResponse = tsaConfig.fetchWithRetry(logger, url -> postRequest(request, url));
        try {
            TimeStampResponse response = new TimeStampResponse(encodedResponse);
            // validate throws a TSPException when the response does not match this request (for
            // example a different imprint or nonce); that exception becomes a BuildException
            // below.
            response.validate(request);
            TimeStampToken token = response.getTimeStampToken();
            // A response without a token, such as a rejection, is reported together with its
            // status value.
            if (token == null) {
                throw new BuildException("TSA returned no TimeStampToken (status " + response.getStatus() + ")");
            }
            return token;
        } catch (org.bouncycastle.tsp.TSPException e) {
            throw new BuildException("Invalid TSA response: " + e.getMessage(), e);
        }
    }

    /**
     * Sends the DER-encoded request as a POST body and returns the raw reply bytes. The Downloader
     * is closed on every path by try-with-resources.
     */
    private byte[] postRequest(TimeStampRequest request, String url) throws IOException, BuildException {
        byte[] encodedRequest = request.getEncoded();
        try (Downloader downloader = new Downloader(tsaConfig.getTimeout(), null)) {
            try {
                downloader.connect(url, connection -> {
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/timestamp-query");
                    connection.setRequestProperty("Accept", "application/timestamp-reply");
                    connection.setRequestProperty("User-Agent", "install4j");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setDoOutput(encodedRequest);
                });
            } catch (UserCanceledException e) {
                // A user cancellation during the connection is turned into a BuildException so
                // callers only need to handle the build-level exception.
                throw new BuildException(true);
            }

            return SignerConfig.readResponse(downloader).toByteArray();
        }
    }

    /**
     * The imprint is the SHA-256 of the raw signature value. setCertReq(true) asks the TSA to
     * include its certificate in the token. The nonce is a fresh random value in [0, 2^64), which
     * validate checks against the echoed nonce.
     */
    private static TimeStampRequest createTimestampRequest(byte[] signatureValue) {
        byte[] digest = newSha256Digest().digest(signatureValue);
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(true);
        return generator.generate(SHA256_OID, digest, new BigInteger(64, new SecureRandom()));
    }

    /**
     * Hashes the decompressed content of one named ZIP entry by streaming it through a
     * DigestInputStream into a discarding sink. A missing entry throws an IOException naming it.
     */
    private static byte[] digestEntry(ZipFile src, String name) throws IOException {
        ZipArchiveEntry entry = src.getEntry(name);
        if (entry == null) {
            throw new IOException("MSIX package is missing required entry: " + name);
        }

        MessageDigest sha256 = newSha256Digest();
        try (DigestInputStream digestIn = new DigestInputStream(new BufferedInputStream(src.getInputStream(entry)), sha256)) {
            digestIn.transferTo(OutputStream.nullOutputStream());
        }
        return sha256.digest();
    }

    /**
     * Each block is a 4-byte tag plus a 32-byte digest, hence 36 bytes. With a code-integrity
     * digest the buffer is 4 + 5 * 36 = 184 bytes, without it 4 + 4 * 36 = 148, and the puts fill
     * it exactly, so the backing array is returned whole.
     */
    private static byte[] buildHashBlob(byte[] headerDigest, byte[] bodyDigest,
                                        byte[] contentTypesDigest, byte[] blockMapDigest, byte[] codeIntegrityDigest) {
        int digestBlocks = codeIntegrityDigest != null ? 5 : 4;
        ByteBuffer buffer = ByteBuffer.allocate(4 + digestBlocks * 36);
        buffer.put(APPX_HEADER);
        buffer.put(AXPC_HEADER).put(headerDigest);
        buffer.put(AXCD_HEADER).put(bodyDigest);
        buffer.put(AXCT_HEADER).put(contentTypesDigest);
        buffer.put(AXBM_HEADER).put(blockMapDigest);
        if (codeIntegrityDigest != null) {
            buffer.put(AXCI_HEADER).put(codeIntegrityDigest);
        }
        return buffer.array();
    }

    /**
     * Hashes length bytes starting at offset in 16 KiB chunks. A zero length yields the digest of
     * empty input, and hitting end of file before length bytes are read throws an IOException.
     */
    private static byte[] digestRange(RandomAccessFile src, long offset, long length) throws IOException {
        MessageDigest sha256 = newSha256Digest();
        src.seek(offset);
        byte[] buf = new byte[16 * 1024];
        long remaining = length;
        while (remaining > 0) {
            // The cast is safe because the minimum never exceeds the 16384-byte buffer size.
            int read = src.read(buf, 0, (int) Math.min(buf.length, remaining));
            if (read < 0) {
                throw new IOException("Unexpected EOF while digesting MSIX range");
            }
            sha256.update(buf, 0, read);
            remaining -= read;
        }
        return sha256.digest();
    }

    /**
     * SHA-256 must be supported by every Java platform, so the checked exception is rethrown
     * unchecked instead of being declared by every caller.
     */
    private static MessageDigest newSha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
