/*
 * Works in one of two roles, chosen by the constructor. A signer built on a key holder loads its
 * certificates and signs ready-made digests with RSA. A resource signer gathers files and symlinks
 * under paths relative to Contents through addResource and addSymlink, in any order.
 * writeCodeResources then hashes every file and writes the sealing property list into a fresh
 * temporary directory.
 */
package com.install4j.codesign;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.install4j.compiler.build.FileTreeNode;
import com.install4j.launcher.Logger;
import com.install4j.security.DigestType;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.SignerConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs installer packages with an installer certificate: PKCS #1 signatures over a digest. A
 * signer made for an application bundle instead collects the bundle's resources and writes the
 * _CodeSignature/CodeResources file that seals them.
 */
public class CodeSigner2 {
    private final SigningKeyHolder keyHolder;
    private final String teamId;

    /**
     * Set only by the key-holder constructor; the resource signer leaves it, the key holder and
     * the team id null.
     */
    private List<X509Certificate> certificates;

    private File tempDir;
    private List<DigestType> digests;
    /**
     * Sorted by path, so the property list has a stable order; adding the same path again replaces
     * the earlier file and scope.
     */
    private final Map<String, File> resources = new TreeMap<>();
    private final Map<String, SignatureScope> scopes = new TreeMap<>();
    private final Map<String, String> symlinks = new TreeMap<>();

    public CodeSigner2(SigningKeyHolder keyHolder, DigestType digestType, SignerConfig timestampConfig, String teamId, Logger logger) throws Pkcs11Exception {
        // Package signatures carry no timestamp, and the package writer chooses the digest type.
        this.keyHolder = keyHolder;
        this.teamId = teamId;
        try {
            certificates = keyHolder.getCertificates();
        } catch (CertificateException | IOException e) {
            throw new Pkcs11Exception(e);
        }
    }

    /**
     * A resource signer for the bundle with the given Contents directory. The temporary directory
     * receives the CodeResources file.
     */
    public CodeSigner2(FileTreeNode contentsDir, File tempDir, List<DigestType> digests) {
        // The contents directory is not kept; resources are added afterwards by path.
        this.keyHolder = null;
        this.teamId = null;
        this.tempDir = tempDir;
        this.digests = digests;
    }

    /**
     * Seals a file under its path relative to Contents.
     */
    public void addResource(File file, String path, SignatureScope scope) {
        resources.put(path, file);
        scopes.put(path, scope);
    }

    /**
     * Seals all files below a directory node, under the given path relative to Contents.
     */
    public void addResource(FileTreeNode node, String path, SignatureScope scope) {
        for (FileTreeNode child : node.getChildren()) {
            // Paths are joined with "/", so "Resources" and a child "icon.icns" give
            // "Resources/icon.icns"; the given path needs no trailing slash.
            String childPath = path + "/" + child.getName2();
            // Symlinks are checked first, so a link to a directory is recorded as a link and not
            // followed.
            if (child.isSymlink()) {
                addSymlink(childPath, child.getSymlinkTarget());
            } else if (child.isDirectory()) {
                addResource(child, childPath, scope);
            } else if (child.getFile() != null && child.getFile().isFile()) {
                addResource(child.getFile(), childPath, scope);
            }
        }
    }

    public void addSymlink(String path, String target) {
        symlinks.put(path, target);
    }

    /**
     * Writes the CodeResources property list into a new _CodeSignature directory and returns it.
     * "files" holds the SHA-1 hashes of the resources sealed for both versions, "files2" the
     * hashes of all resources and the symlinks.
     */
    public File writeCodeResources() throws IOException {
        NSDictionary files = new NSDictionary();
        NSDictionary files2 = new NSDictionary();
        for (Map.Entry<String, File> entry : resources.entrySet()) {
            // Each file is read whole into memory, so the same bytes feed both digests.
            byte[] content = Files.readAllBytes(entry.getValue().toPath());
            NSData sha1 = new NSData(DigestType.SHA1.digest(content));
            // Only BOTH-scoped resources enter the version 1 "files" list; every resource enters
            // "files2".
            if (scopes.get(entry.getKey()) == SignatureScope.BOTH) {
                files.put(entry.getKey(), sha1);
            }
            NSDictionary hashes = new NSDictionary();
            hashes.put("hash", sha1);
            // hash2 is added only when SHA2 is among the configured digests.
            if (digests.contains(DigestType.SHA2)) {
                hashes.put("hash2", new NSData(DigestType.SHA2.digest(content)));
            }
            files2.put(entry.getKey(), hashes);
        }
        for (Map.Entry<String, String> entry : symlinks.entrySet()) {
            NSDictionary symlink = new NSDictionary();
            symlink.put("symlink", entry.getValue());
            // Symlinks are put after the files, so a symlink at a resource's path replaces that
            // resource's files2 entry.
            files2.put(entry.getKey(), symlink);
        }
        NSDictionary omitted = new NSDictionary();
        omitted.put("omit", true);
        omitted.put("weight", 20);
        NSDictionary rules = new NSDictionary();
        // The version 1 rules seal everything under Resources/. The version 2 rules seal every
        // path except Info.plist and PkgInfo, which the weight-20 omit rule excludes.
        rules.put("^Resources/", true);
        NSDictionary rules2 = new NSDictionary();
        rules2.put("^.*", true);
        rules2.put("^Info\\.plist$", omitted);
        rules2.put("^PkgInfo$", omitted);
        NSDictionary root = new NSDictionary();
        root.put("files", files);
        root.put("files2", files2);
        root.put("rules", rules);
        root.put("rules2", rules2);

        // Each call makes a new directory under tempDir, so repeated calls never overwrite one
        // another; the returned value is the CodeResources file inside _CodeSignature.
        File signatureDir = Files.createTempDirectory(tempDir.toPath(), "sig").resolve("_CodeSignature").toFile();
        signatureDir.mkdirs();
        File codeResources = new File(signatureDir, "CodeResources");
        Files.writeString(codeResources.toPath(), root.toXMLPropertyList(), StandardCharsets.UTF_8);
        return codeResources;
    }

    /**
     * Signs a digest made with the given digest type.
     */
    public byte[] signDigest(DigestType type, byte[] digest) throws IOException {
        try {
            // NONEwithRSA pads and signs the bytes as given without hashing them, so the digest is
            // first wrapped in its DigestInfo. Without a provider, the default JCA lookup is used.
            Signature signature = keyHolder.getProvider() != null ? Signature.getInstance("NONEwithRSA", keyHolder.getProvider()) : Signature.getInstance("NONEwithRSA");
            signature.initSign(keyHolder.getPrivateKey());
            signature.update(type.toDigestInfo(digest));
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public String getTeamId() {
        return teamId;
    }

    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    /**
     * Where a resource is sealed: only in the version 2 list or in both lists.
     */
    public enum SignatureScope {
        V2,
        BOTH
    }
}
