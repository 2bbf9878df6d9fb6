/*
 * Lists the supported digests with the names each consumer needs: the setting name, the JCA name
 * for MessageDigest, the dashless name used to build signature algorithm names, the ASN.1 object
 * identifier and the output length in bytes. fromName maps any of the three names back to a
 * constant, and parseList applies it to comma-separated settings. digest and toDigestInfo produce
 * the hash and its DER wrapping for signing.
 */
package com.install4j.security;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Digest algorithms for code signatures. The name is the value of the digest settings, e.g.
 * "sha256".
 */
public enum DigestType {
    SHA1("sha1", "SHA-1", "SHA1", "1.3.14.3.2.26", 20),
    SHA2("sha256", "SHA-256", "SHA256", "2.16.840.1.101.3.4.2.1", 32),
    SHA384("sha384", "SHA-384", "SHA384", "2.16.840.1.101.3.4.2.2", 48),
    SHA512("sha512", "SHA-512", "SHA512", "2.16.840.1.101.3.4.2.3", 64);

    /**
     * Shadows Enum.name(). getName returns this setting name, while name() still returns the
     * constant name, e.g. "SHA2".
     */
    private final String name;
    private final String algorithm;
    private final String algorithmName;
    private final ASN1ObjectIdentifier oid;
    private final int digestSize;

    DigestType(String name, String algorithm, String algorithmName, String oid, int digestSize) {
        this.name = name;
        this.algorithm = algorithm;
        this.algorithmName = algorithmName;
        // Built once when the enum loads, so getOid and toDigestInfo reuse one object.
        this.oid = new ASN1ObjectIdentifier(oid);
        this.digestSize = digestSize;
    }

    public String getName() {
        return name;
    }

    /**
     * The JCA name, e.g. "SHA-256".
     */
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * The name without a dash, e.g. "SHA256", as given to signing commands.
     */
    public String getAlgorithmName() {
        return algorithmName;
    }

    public ASN1ObjectIdentifier getOid() {
        return oid;
    }

    public int getDigestSize() {
        return digestSize;
    }

    public String getSignatureAlgorithm(PrivateKey privateKey) {
        // Only EC keys get ECDSA, and every other key algorithm gets RSA. Example: SHA2 with an EC
        // key gives "SHA256withECDSA".
        return algorithmName + ("EC".equals(privateKey.getAlgorithm()) ? "withECDSA" : "withRSA");
    }

    public byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, so callers need not handle a missing algorithm.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The DER DigestInfo that PKCS#1 v1.5 RSA signatures cover.
     */
    public byte[] toDigestInfo(byte[] hash) throws IOException {
        // The identifier carries NULL parameters. The result is a DER SEQUENCE of the algorithm
        // identifier followed by the hash.
        return new DigestInfo(new AlgorithmIdentifier(oid, DERNull.INSTANCE), hash).getEncoded("DER");
    }

    /**
     * Accepts the setting name ("sha256") or the algorithm name ("SHA-256", "SHA256").
     */
    public static DigestType fromName(String name) {
        for (DigestType digestType : values()) {
            // Case-insensitive and trimmed, so " Sha-256 " matches SHA2. An unknown name throws
            // rather than returning null.
            if (digestType.name.equalsIgnoreCase(name.trim()) || digestType.algorithm.equalsIgnoreCase(name.trim()) || digestType.algorithmName.equalsIgnoreCase(name.trim())) {
                return digestType;
            }
        }
        throw new IllegalArgumentException("unknown digest algorithm " + name);
    }

    /**
     * Parses a comma-separated list such as "sha1,sha256".
     */
    public static List<DigestType> parseList(String names) {
        List<DigestType> result = new ArrayList<>();
        for (String name : names.split(",")) {
            // Blank items are skipped, so "sha1,,sha256," yields two types.
            if (!name.isBlank()) {
                result.add(fromName(name));
            }
        }
        return result;
    }
}
