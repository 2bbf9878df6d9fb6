/*
 * Builds Apple code signatures for Mach-O binaries, both single and universal, and for other files
 * whose signature is written as named entries in an AppleDouble file. sign first strips each
 * slice's old signature. buildSuperBlob then hashes the code into one code directory per digest
 * type and adds requirement, entitlement and optional launch constraint blobs. It signs the
 * primary code directory with the key holder, or marks it ad hoc, and appends the result after the
 * padded code. Setters such as setIdentifier, setInfoPlist, setHardenedRuntime and
 * loadEntitlements must run before sign, because buildSuperBlob reads those fields.
 */
package com.install4j.codesign;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;
import com.dd.plist.XMLPropertyListParser;
import com.welneria.internal.io.FileUtil;
import com.install4j.security.DigestType;
import com.install4j.security.Pkcs11Exception;
import com.install4j.security.SignerConfig;
import com.install4j.f.a.macho.CodeSignatureCommand2;
import com.install4j.f.a.macho.MachOBuffer;
import com.install4j.f.a.macho.MachOFile;
import com.install4j.f.a.signature.BlobType;
import com.install4j.f.a.signature.CodeDirectory;
import com.install4j.f.a.signature.DefaultRequirements;
import com.install4j.f.a.signature.EntitlementsDerBlob;
import com.install4j.f.a.signature.EntitlementsPlistBlob;
import com.install4j.f.a.signature.RawBlob;
import com.install4j.f.a.signature.RequirementsBlob;
import com.install4j.f.a.signature.SignatureBlob;
import com.install4j.f.a.signature.SuperBlob;
import com.install4j.launcher.Logger;
import com.install4j.launcher2.BuildException;
import com.install4j.runtime.util.BinaryUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.BiFunction;

import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

public class CodeSigner {

    /**
     * addDefaultEntitlements always forces these to true, overriding any value given in a loaded
     * entitlements file.
     */
    private static final String[] hardenedRuntimeEntitlements = new String[]{
            "com.apple.security.cs.allow-jit",
            "com.apple.security.cs.allow-unsigned-executable-memory",
            "com.apple.security.cs.disable-executable-page-protection",
            "com.apple.security.cs.disable-library-validation",
    };
    /**
     * Added only when the signer is sandboxed.
     */
    private static final String[] sandboxEntitlements = new String[]{
            "com.apple.security.app-sandbox",
    };
    /**
     * Added only for a sandboxed signer that is not a subprocess.
     */
    private static final String[] inheritEntitlements = new String[]{
            "com.apple.security.inherit",
    };

    /**
     * Offered to entitlementFilter only when no entitlements were given; the mapped value is the
     * default passed to the filter, and an accepted key is always stored as true.
     */
    private static final Map<String, Boolean> dyldEnvEntitlements = Map.of(
            "com.apple.security.cs.allow-dyld-environment-variables", false
    );

    private static final String APPLICATION_IDENTIFIER_KEY = "com.apple.application-identifier";
    private static final String TEAM_IDENTIFIER_KEY = "com.apple.developer.team-identifier";

    /**
     * Passed to setMinimumOsVersion on every image whenever entitlements are enabled.
     */
    public static final int SIGNING_FLAGS = 0xa0900;

    /**
     * Null means ad hoc signing: no signature blob, flag 2 set in the code directory and an empty
     * team id.
     */
    private final @Nullable KeySigner keyHolder;

    /**
     * Explicit Info.plist contents; when this is null and embedInfo is set, buildSuperBlob uses
     * the plist embedded in the binary instead.
     */
    private ByteBuffer infoPlistBuffer;
    private ByteBuffer resourceDirBuffer;
    private EntitlementsPlistBlob entitlements;
    private EntitlementsDerBlob derEntitlements;
    private String identifier;
    /**
     * Digest types in order; the first is the primary one, and the list must not be empty because
     * getFirst is called on it.
     */
    private final List<DigestType> signers;
    private boolean sandboxed;
    private final @Nullable String applicationIdSuffix;
    private final boolean entitlementsEnabled;
    private final boolean isSubprocess;
    /**
     * Holds the 20-byte truncated hash of the primary code directory, not the super blob itself;
     * for universal files it is the first slice's hash.
     */
    private byte[] superBlobBytes;
    private boolean embedInfo;
    private final CodeDirectory.CodeDirectoryFeature format;
    private boolean requirementsEnabled;
    private boolean forceAlternates;
    /**
     * When set, entitlements are embedded even in images that are not the main executable.
     */
    private boolean hardenedRuntime;
    /**
     * When non-null, it goes both into the super blob and, as a special blob hash, into every code
     * directory.
     */
    private RequirementsBlob launchConstraintParent;

    private final BiFunction<String, Boolean, Boolean> entitlementFilter;

    /**
     * Filled once per instance, so the bundle id derived in buildSuperBlob differs between signer
     * instances even for the same identifier.
     */
    private final byte[] randomSalt = new byte[256];
    /**
     * Exec segment flag bits, ORed together in buildCodeDirectory from boolean DER entitlements.
     */
    private static final int GET_TASK_ALLOW_FLAG = 0x0010;
    private static final int DEBUGGER_FLAG = 0x0020;
    private static final int DYNAMIC_CODESIGNING_FLAG = 0x0040;
    private static final int SKIP_LIBRARY_VALIDATION_FLAG = 0x0080;
    private static final int CAN_LOAD_CDHASH_FLAG = 0x0100;
    private static final int CAN_EXECUTE_CDHASH_FLAG = 0x0200;
    private static final int FLAG_BASIC = 0x0001;

    public CodeSigner(@Nullable SigningKeyHolder signingKeyHolder,
                      List<DigestType> signers,
                      DigestType preferredSigner,
                      SignerConfig config, boolean entitlementsEnabled, boolean sandboxed, @Nullable String identifier,
                      @Nullable String applicationIdSuffix, CodeDirectory.CodeDirectoryFeature format,
                      boolean isSubprocess, Logger logger, BiFunction<String, Boolean, Boolean> entitlementFilter) throws Pkcs11Exception, BuildException {
        this.signers = signers;
        this.sandboxed = sandboxed;
        this.applicationIdSuffix = applicationIdSuffix;
        this.format = format;
        this.isSubprocess = isSubprocess;
        if (signingKeyHolder != null) {
            this.keyHolder = new KeySigner(signingKeyHolder, preferredSigner, config, identifier, logger);
        } else {
            this.keyHolder = null;
        }
        this.entitlementFilter = entitlementFilter;
        // Ad hoc signing, with no key holder, always disables entitlements whatever the argument
        // says.
        this.entitlementsEnabled = entitlementsEnabled && signingKeyHolder != null;

        // Starts from an empty dictionary, so the dyld default is offered to the filter;
        // loadEntitlements may replace these blobs later.
        if (this.entitlementsEnabled) {
            NSDictionary entitlementsDict = addDefaultEntitlements(new NSDictionary());
            entitlements = new EntitlementsPlistBlob(entitlementsDict);
            if (CodeDirectory.CodeDirectoryFeature.supportsExecSegment(format)) {
                derEntitlements = new EntitlementsDerBlob(entitlementsDict);
            }
        }

        new SecureRandom().nextBytes(randomSalt);
    }

    public void sign(File file) throws IOException, Pkcs11Exception {
        // Fewer than four bytes cannot even hold a Mach-O magic number, so such a file is rejected
        // before parsing.
        if (file.length() < 4) {
            throw new MachOBuffer.MachOFormatException(file);
        }

        // The first pass strips any existing signature from every slice and rewrites its headers,
        // so the second pass hashes unsigned code.
        MachOFile.forEachSlice(file, machOBuffer -> {
            machOBuffer.stripSignature();
            machOBuffer.writeHeaders();
        });

        try (MachOFile machOFile = new MachOFile(file)) {
            // A thin binary is rewritten directly in the file; a universal one is rebuilt slice by
            // slice and written back through MachOFile.
            if (!machOFile.isUniversal()) {
                signInPlace(file);
            } else {
                // Every slice shares one identifier, computed once up front.
                String identifier = identifierFor(file);

                byte[] firstSignature = null;
                for (MachOFile.MachOSlice slice : machOFile.getSlices()) {
                    slice.setBuffer(buildSuperBlob(slice.getBuffer(), identifier));
                    // Each buildSuperBlob call overwrites superBlobBytes, so the first slice's
                    // hash is saved here and restored after the loop.
                    if (firstSignature == null) {
                        firstSignature = superBlobBytes;
                    }
                }
                superBlobBytes = firstSignature;
                machOFile.write();
            }
        }
    }

    /**
     * Reads the whole file into one int-sized buffer, builds the signed image, writes it from
     * offset 0 and sets the file length to the new limit.
     */
    private void signInPlace(File file) throws IOException, Pkcs11Exception {
        String identifier = identifierFor(file);
        try(RandomAccessFile raf = new RandomAccessFile(file, "rw");
            FileChannel channel = raf.getChannel()) {
            ByteBuffer buffer = ByteBuffer.allocate((int) file.length());
            BinaryUtil.readFully(channel, buffer);
            ByteBuffer newBuffer = buildSuperBlob(buffer.position(0), identifier);

            raf.seek(0);
            BinaryUtil.writeFully(channel, newBuffer.position(0));
            // Needed when the new image is shorter than the old file; without it, stale bytes from
            // the old file would remain after the image.
            raf.setLength(newBuffer.limit());
        }
    }

    /**
     * Signs one Mach-O image and returns a buffer grown to hold the padded code plus the signature
     * area. Code directories are built first. Then the signature load command and linkedit end are
     * set, the buffer is grown and the headers are written. Only after that are the pages hashed,
     * so the hashes cover the final headers.
     */
    private ByteBuffer buildSuperBlob(@NotNull ByteBuffer buffer, String identifier) throws IOException, Pkcs11Exception {
        MachOBuffer machOBuffer = new MachOBuffer(buffer);

        if (entitlementsEnabled) {
            machOBuffer.setMinimumOsVersion(SIGNING_FLAGS);
        }

        // The local copy lets an embedded plist serve this image without changing the field that
        // later calls share.
        ByteBuffer infoPlistBuffer = this.infoPlistBuffer;
        if (infoPlistBuffer == null && embedInfo) {
            byte[] embeddedPlist = machOBuffer.getEmbeddedInfoPlist();
            if (embeddedPlist != null) {
                infoPlistBuffer = ByteBuffer.wrap(embeddedPlist);
                try {
                    NSDictionary nsDictionary = (NSDictionary) XMLPropertyListParser.parse(embeddedPlist);
                    NSObject bundleIdObj = nsDictionary.get("CFBundleIdentifier");
                    if (bundleIdObj instanceof NSString) {
                        String bundleId = ((NSString) bundleIdObj).getContent();
                        // replace the bundle id in the embedded plist with an id of the same length that is
                        // derived from the identifier; the new id is then also used as the identifier
                        if (!Objects.equals(bundleId, identifier)) {
                            // The id is replaced in the raw text so the plist keeps its byte
                            // layout; a missing or repeated id throws, and the catch below only
                            // prints the error, leaving the original embedded plist in use.
                            StringBuilder sb = new StringBuilder(new String(embeddedPlist, StandardCharsets.UTF_8));
                            int occurrenceIndex = sb.indexOf(bundleId);
                            if (occurrenceIndex == -1) {
                                throw new RuntimeException("did not find " + identifier + " in " + sb);
                            } else {
                                // Searching from one past the first hit finds any second
                                // occurrence, including one that overlaps the first.
                                int afterIndex = sb.indexOf(bundleId, occurrenceIndex + 1);
                                if (afterIndex > -1) {
                                    throw new RuntimeException("duplicate " + identifier + " in " + sb);
                                }
                                MessageDigest md = MessageDigest.getInstance("SHA-1");
                                md.update(randomSalt);
                                md.update(identifier.getBytes(StandardCharsets.UTF_8));
                                // Example: the SHA-1 of salt plus identifier is 20 bytes, which
                                // encodes to 28 Base64 characters with one '=' pad, giving a
                                // 30-character id; '=' and '_' both become '-', leaving only
                                // letters, digits and '-'.
                                String newBundleId = "i." + (Base64.getUrlEncoder().encodeToString(md.digest()).replace('=', '-').replace('_', '-'));
                                // The id is cut or padded with 'x' to exactly the old length: a
                                // 12-character bundle id takes the first 12 characters, and a
                                // 40-character one gets 10 x's appended.
                                if (newBundleId.length() > bundleId.length()) {
                                    newBundleId = newBundleId.substring(0, bundleId.length());
                                } else {
                                    for (int i = newBundleId.length(); i < bundleId.length(); i++) {
                                        newBundleId += "x";
                                    }
                                }

                                // the new id must not end in - or .
                                if (newBundleId.endsWith("-") || newBundleId.endsWith(".")) {
                                    newBundleId = newBundleId.substring(0, newBundleId.length() - 1) + "x";
                                }
                                // From here on, the rewritten id is also this image's code
                                // directory identifier and requirement identifier.
                                identifier = newBundleId;

                                sb.replace(occurrenceIndex, occurrenceIndex + bundleId.length(), newBundleId);
                                byte[] newEmbeddedPlist = sb.toString().getBytes(StandardCharsets.UTF_8);
                                // Character counts already match, but the UTF-8 byte lengths can
                                // still differ if the old id held non-ASCII characters, so the
                                // byte length is checked before the section is replaced.
                                if (newEmbeddedPlist.length != embeddedPlist.length) {
                                    throw new RuntimeException("new embedded plist length did not match");
                                }
                                machOBuffer.setEmbeddedInfoPlist(newEmbeddedPlist);
                                infoPlistBuffer = ByteBuffer.wrap(newEmbeddedPlist);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        SuperBlob superBlob = new SuperBlob<>(0xfade0cc0);
        byte[] requirementsBytes = buildRequirements(identifier);

        // The code end is rounded up to a 16-byte boundary, so a 1000-byte image gives codeLimit
        // 1008, where the signature begins.
        int codeLimit = FileUtil.roundUp(buffer.limit(), 16);
        // Entitlements go in only for a keyed signature, and only for the main executable unless
        // hardened runtime is on.
        boolean embedEntitlements = keyHolder != null && entitlements != null && (hardenedRuntime || machOBuffer.isMainExecutable());
        ByteBuffer infoBufferForCodeDirectory = infoPlistBuffer;
        final String fIdentifier = identifier;
        // One code directory per digest type, in signers order; the first is the primary in slot
        // 0, and the rest take alternate slots from 4096 upward.
        List<CodeDirectory> codeDirectories = signers.stream().map((digestType) -> buildCodeDirectory(machOBuffer, fIdentifier, requirementsBytes, codeLimit,
                embedEntitlements, digestType, infoBufferForCodeDirectory)).toList();

        CodeDirectory codeDirectory = codeDirectories.getFirst();
        superBlob.addBlob(0, codeDirectory);
        superBlob.addBlob(BlobType.REQUIERMENTS.getSlot(), new RawBlob(requirementsBytes));
        if (embedEntitlements) {
            superBlob.addBlob(BlobType.ENTITLEMENTS.getSlot(), entitlements);
            if (derEntitlements != null) {
                superBlob.addBlob(BlobType.ENTITLEMENTS_DER.getSlot(), derEntitlements);
            }
        }
        if (launchConstraintParent != null) {
            superBlob.addBlob(BlobType.LAUNCH_CONSTRAINT_PARENT.getSlot(), launchConstraintParent);
        }

        for (int i = 1; i < codeDirectories.size(); i++) {
            superBlob.addBlob(4096 + i - 1, codeDirectories.get(i));
        }

        SignatureBlob signatureBlob = null;
        int originalLimit = buffer.limit();

        // superBlob.getLength() is measured before page hashes exist, so room is reserved for
        // them. Example: with SHA-256 only (32 bytes) and a page size of 4096, a codeLimit of 1008
        // reserves (0 + 1) * 32 = 32 bytes.
        int totalHashLength = signers.stream().mapToInt(DigestType::getDigestSize).sum();
        // reserve space for the page hashes of all digest types
        int additionalHashSlots = (codeLimit / codeDirectory.getPageSize() + 1) * totalHashLength;

        // These flags apply to every code directory of this image, primary and alternates alike.
        int entitlementFlags = entitlementFlags();
        if (keyHolder != null) {
            signatureBlob = new SignatureBlob(keyHolder.getCertificateChain());
            superBlob.addBlob(0x10000, signatureBlob);
        } else {
            // Without a key, no signature blob is added, and flag 2 marks each code directory as
            // ad hoc.
            entitlementFlags |= 2;
            // extra space for ad hoc signing
            additionalHashSlots += 1500;
        }

        // The signature area is rounded up to 512 bytes and fixed here, because the load command
        // and the image size must be final before pages are hashed.
        int signatureOffset = FileUtil.roundUp(superBlob.getLength() + additionalHashSlots, 0x200);

        machOBuffer.removeCodeSignature();
        // The new signature load command declares the signature at codeLimit with the reserved
        // size.
        machOBuffer.addLoadCommand(new CodeSignatureCommand2(codeLimit, signatureOffset));
        machOBuffer.setLinkEditEnd(codeLimit + signatureOffset);

        machOBuffer.grow(codeLimit + signatureOffset - originalLimit);
        machOBuffer.writeHeaders();

        LinkedHashMap<DigestType, byte[]> alternateSignatureHashes = new LinkedHashMap<>();

        // Serializing sets the flags and hashes the pages up to codeLimit, so it must run after
        // writeHeaders, or the hashes would miss the final headers.
        byte[] primaryCodeDirectoryBytes = serializeCodeDirectory(machOBuffer, codeLimit, codeDirectory, entitlementFlags);
        // Only the primary digest, truncated, is kept for getSignatureBytes; its full form is also
        // recorded in the map for the signer.
        this.superBlobBytes = truncateDigest(digestAndRecord(alternateSignatureHashes, codeDirectory.getDigestType(), primaryCodeDirectoryBytes));

        for (int i = 1; i < codeDirectories.size(); i++) {
            CodeDirectory alternateCodeDirectory = codeDirectories.get(i);
            byte[] alternateCodeDirectoryBytes = serializeCodeDirectory(machOBuffer, codeLimit, alternateCodeDirectory, entitlementFlags);
            digestAndRecord(alternateSignatureHashes, alternateCodeDirectory.getDigestType(), alternateCodeDirectoryBytes);
        }

        if (signatureBlob != null) {
            // Alternate hashes reach the signer only when at least two digest types are used,
            // unless forceAlternates is set.
            if (!forceAlternates && alternateSignatureHashes.size() < 2) {
                alternateSignatureHashes = null;
            }
            signatureBlob.setSignature(keyHolder.sign(primaryCodeDirectoryBytes, alternateSignatureHashes));
        }

        ByteArrayOutputStream superBlobBuffer = new ByteArrayOutputStream();

        superBlob.writeTo(new DataOutputStream(superBlobBuffer));
        // The super blob is written at codeLimit, the offset the new load command declares.
        machOBuffer.setPosition(codeLimit);
        machOBuffer.write(superBlobBuffer.toByteArray());

        return machOBuffer.getBuffer();
    }

    /**
     * Hashes bytes with the algorithm of the digest type and stores the full hash under that type;
     * insertion order keeps the primary first.
     */
    private byte[] digestAndRecord(LinkedHashMap<DigestType, byte[]> alternateSignatureHashes, DigestType digestType, byte[] bytes) {
        try {
            MessageDigest primaryDigest = MessageDigest.getInstance(digestType.getAlgorithm());
            byte[] digest = primaryDigest.digest(bytes);
            alternateSignatureHashes.put(digestType, digest);
            return digest;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets the flags and page hashes on the code directory itself before writing it; pages are
     * taken only up to codeLimit, so the signature area is not hashed.
     */
    private static byte[] serializeCodeDirectory(MachOBuffer machOBuffer, int codeLimit, CodeDirectory codeDirectory, int entitlementFlags) {
        codeDirectory.setFlags(entitlementFlags);
        ByteBuffer buffer = machOBuffer.getBuffer().limit(codeLimit);
        codeDirectory.setPages(buffer);

        ByteArrayOutputStream codeDirectoryBuffer = new ByteArrayOutputStream();
        try {
            codeDirectory.writeTo(new DataOutputStream(codeDirectoryBuffer));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        byte[] codeDirectoryBytes = codeDirectoryBuffer.toByteArray();
        return codeDirectoryBytes;
    }

    @NotNull
    private CodeDirectory buildCodeDirectory(MachOBuffer machOBuffer, String identifier, byte[] requirementsBytes, int codeLimit, boolean embedEntitlements, DigestType digestType, ByteBuffer infoPlistBuffer) {
        CodeDirectory codeDirectory = new CodeDirectory(identifier, getTeamId(), format, 12, digestType);
        codeDirectory.setCodeLimit(codeLimit);
        codeDirectory.addSpecialBlob(BlobType.REQUIERMENTS, ByteBuffer.wrap(requirementsBytes));
        if (embedEntitlements) {
            codeDirectory.addSpecialBlob(BlobType.ENTITLEMENTS, ByteBuffer.wrap(entitlements.toBytes()));
            if (derEntitlements != null) {
                codeDirectory.addSpecialBlob(BlobType.ENTITLEMENTS_DER, ByteBuffer.wrap(derEntitlements.toBytes()));
            }
        }
        if (launchConstraintParent != null) {
            codeDirectory.addSpecialBlob(BlobType.LAUNCH_CONSTRAINT_PARENT, ByteBuffer.wrap(launchConstraintParent.toBytes()));
        }

        if (infoPlistBuffer != null) {
            // rewind resets the shared buffer's position, so each digest type hashes the full
            // plist rather than an exhausted buffer.
            codeDirectory.addSpecialBlob(BlobType.INFO, infoPlistBuffer.rewind());
        }
        if (resourceDirBuffer != null) {
            codeDirectory.addSpecialBlob(BlobType.RESOURCE_DIR, resourceDirBuffer.rewind());
        }

        machOBuffer.findExecSegment().ifPresent(linkEditCommand -> {

            // Only the main executable gets the basic flag; the other bits come from boolean DER
            // entitlements and stay unset when there are no DER entitlements.
            long execSegmentFlags = machOBuffer.isMainExecutable() ? FLAG_BASIC : 0L;
            if (derEntitlements != null) {
                execSegmentFlags = execSegmentFlags
                        | (derEntitlements.getBoolean("get-task-allow") ? GET_TASK_ALLOW_FLAG : 0L)
                        | (derEntitlements.getBoolean("run-unsigned-code") ? GET_TASK_ALLOW_FLAG : 0L)
                        | (derEntitlements.getBoolean("com.apple.private.cs.debugger") ? DEBUGGER_FLAG : 0L)
                        | (derEntitlements.getBoolean("dynamic-codesigning") ? DYNAMIC_CODESIGNING_FLAG : 0L)
                        | (derEntitlements.getBoolean("com.apple.private.skip-library-validation") ? SKIP_LIBRARY_VALIDATION_FLAG : 0L)
                        | (derEntitlements.getBoolean("com.apple.private.amfi.can-load-cdhash") ? CAN_LOAD_CDHASH_FLAG : 0L)
                        | (derEntitlements.getBoolean("com.apple.private.amfi.can-execute-cdhash") ? CAN_EXECUTE_CDHASH_FLAG : 0L)
                ;
            }

            codeDirectory.setExecSegment(linkEditCommand.getFileOff(), linkEditCommand.getFileSize(), execSegmentFlags);
        });
        return codeDirectory;
    }

    public void embedInfoPlist(boolean embedInfo) {
        this.embedInfo = embedInfo;
    }

    public void setRequirementsEnabled(boolean requirementsEnabled) {
        this.requirementsEnabled = requirementsEnabled;
    }

    public void setForceAlternates(boolean forceAlternates) {
        this.forceAlternates = forceAlternates;
    }

    public boolean isHardenedRuntime() {
        return hardenedRuntime;
    }

    public void setHardenedRuntime(boolean hardenedRuntime) {
        this.hardenedRuntime = hardenedRuntime;
    }

    public void setLaunchConstraintParent(String launchConstraintParentTeamId) {
        // A null or empty team id clears the launch constraint.
        this.launchConstraintParent = launchConstraintParentTeamId == null || launchConstraintParentTeamId.isEmpty() ? null : RequirementsBlob.forTeamId(launchConstraintParentTeamId);
    }

    public DigestType getPrimarySigner() {
        return signers.getFirst();
    }

    /**
     * The identifier and team id go into the requirements only when requirements are enabled.
     */
    private byte[] buildRequirements(String identifier) {
        if (requirementsEnabled) {
            return new DefaultRequirements(identifier, getTeamId()).toBytes();
        } else {
            return new DefaultRequirements().toBytes();
        }
    }

    /**
     * Example: a 32-byte SHA-256 hash becomes its first 20 bytes, while a 20-byte SHA-1 hash is
     * returned unchanged.
     */
    public static byte[] truncateDigest(byte[] digest) {
        // only the first 20 bytes of a digest are kept
        if (digest.length > 20) {
            return Arrays.copyOfRange(digest, 0, 20);
        } else {
            return digest;
        }
    }

    /**
     * Builds a signature whose code directory comes from codeLimit and the given bytes through
     * setSingleBlob, not from file pages. Unlike buildSuperBlob, it reads the identifier field
     * directly, sets no entitlement flags, uses only the primary digest type and never passes
     * alternate hashes.
     */
    public byte[] signSegment(long codeLimit, byte[] signature) throws IOException, Pkcs11Exception {
        CodeDirectory codeDirectory = new CodeDirectory(identifier, getTeamId(), format, 0, getPrimarySigner());
        byte[] requirementsBytes = buildRequirements(identifier);
        codeDirectory.setSingleBlob(codeLimit, signature);
        codeDirectory.addSpecialBlob(BlobType.REQUIERMENTS, ByteBuffer.wrap(requirementsBytes));

        SuperBlob superBlob = new SuperBlob<>(0xfade0cc0);
        superBlob.addBlob(0, codeDirectory);
        superBlob.addBlob(BlobType.REQUIERMENTS.getSlot(), new RawBlob(requirementsBytes));
        if (keyHolder != null) {
            if (entitlements != null) {
                superBlob.addBlob(BlobType.ENTITLEMENTS.getSlot(), entitlements);
                if (derEntitlements != null) {
                    superBlob.addBlob(BlobType.ENTITLEMENTS_DER.getSlot(), derEntitlements);
                }
            }

            SignatureBlob signatureBlob = new SignatureBlob(keyHolder.getCertificateChain());
            superBlob.addBlob(0x10000, signatureBlob);

            ByteArrayOutputStream codeDirectoryBuffer = new ByteArrayOutputStream();

            codeDirectory.writeTo(new DataOutputStream(codeDirectoryBuffer));
            byte[] codeDirectoryBytes = codeDirectoryBuffer.toByteArray();

            signatureBlob.setSignature(keyHolder.sign(codeDirectoryBytes, null));
        } else {
            // Ad hoc: flag 2 is set and no signature blob is added.
            codeDirectory.setFlags(2);
        }

        ByteArrayOutputStream superBlobBuffer = new ByteArrayOutputStream();

        superBlob.writeTo(new DataOutputStream(superBlobBuffer));

        return superBlobBuffer.toByteArray();
    }

    /**
     * Writes the signature entries of a non-Mach-O file into an AppleDouble file named "._" plus
     * the file's name, either beside the file or in a __MACOSX directory beside it.
     */
    public void writeResourceFork(File resourceFile, boolean useMacosxDir) throws IOException, Pkcs11Exception {
        Map<String, byte[]> resourceForks = buildSignatureMap(resourceFile);

        String path = resourceFile.getParentFile().getAbsolutePath() + (useMacosxDir ? "/__MACOSX//._" : "/._") + resourceFile.getName();
        File appleDoubleFile = new File(path);
        // Only the direct parent is created, and the result of mkdir is ignored, since the
        // directory may already exist.
        appleDoubleFile.getParentFile().mkdir();
        AppleDoubleWriter.writeArchive(appleDoubleFile, resourceForks);
    }

    @SuppressWarnings("ConstantConditions")
    public String getTeamId() {
        // Ad hoc signers report an empty team id, which then goes into code directories and
        // requirements.
        return keyHolder == null ? "" : keyHolder.getTeamId();
    }

    /**
     * Builds the named entries of a detached signature for any file: the requirements and code
     * directory, plus, for a keyed signer, the signature and entitlements. They are kept in a
     * TreeMap, so they are ordered by name.
     */
    public Map<String, byte[]> buildSignatureMap(File targetFile) throws IOException, Pkcs11Exception {
        String identifier = identifierFor(targetFile);
        CodeDirectory codeDirectory = new CodeDirectory(identifier, getTeamId(), format, 0, getPrimarySigner());
        byte[] requirementsBytes = buildRequirements(identifier);
        // Page hashes cover the whole file, since there is no Mach-O code limit here.
        codeDirectory.setPages(BinaryUtil.readToBuffer(targetFile));
        codeDirectory.addSpecialBlob(BlobType.REQUIERMENTS, ByteBuffer.wrap(requirementsBytes));

        if (keyHolder != null && entitlements != null) {
            codeDirectory.addSpecialBlob(BlobType.ENTITLEMENTS, ByteBuffer.wrap(entitlements.toBytes()));
            if (derEntitlements != null) {
                codeDirectory.addSpecialBlob(BlobType.ENTITLEMENTS_DER, ByteBuffer.wrap(derEntitlements.toBytes()));
            }
        }
        int entitlementFlags = entitlementFlags();
        // Ad hoc marking, as in buildSuperBlob.
        if (keyHolder == null) {
            entitlementFlags |= 2;
        }
        codeDirectory.setFlags(entitlementFlags);
        ByteArrayOutputStream codeDirectoryBuffer = new ByteArrayOutputStream();

        codeDirectory.writeTo(new DataOutputStream(codeDirectoryBuffer));
        byte[] codeDirectoryBytes = codeDirectoryBuffer.toByteArray();

        Map<String, byte[]> resourceForks = new TreeMap<>();
        resourceForks.put("com.apple.cs.CodeRequirements", requirementsBytes);
        resourceForks.put("com.apple.cs.CodeDirectory", codeDirectoryBytes);
        if (keyHolder != null) {
            resourceForks.put("com.apple.cs.CodeSignature", keyHolder.sign(codeDirectoryBytes, null));
            if (entitlements != null) {
                resourceForks.put("com.apple.cs.CodeEntitlements", entitlements.toBytes());
            }
        }
        return resourceForks;
    }

    private String identifierFor(File targetFile) {
        // A blank configured identifier falls back to the file name without its last extension, so
        // tool.dylib gives tool.
        if (identifier != null && !identifier.trim().isEmpty()) {
            return identifier;
        }
        return stripExtension(targetFile.getName());
    }

    @NotNull
    private static String stripExtension(String name) {
        // Only the last dot is cut, so archive.tar.gz gives archive.tar, and a name without a dot
        // is returned unchanged.
        int extensionPos = name.lastIndexOf('.');
        if (extensionPos > -1) {
            name = name.substring(0, extensionPos);
        }
        return name;
    }

    public byte[] getSignatureBytes() {
        return superBlobBytes;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setIdentifierFromFile(String file) {
        this.identifier = stripExtension(file);
    }

    /**
     * Example: team id ABC.x and file helper.bin give the identifier ABC.helper; a null team id
     * leaves just helper.
     */
    public void setIdentifierWithPrefix(String file, @Nullable String teamId) {
        // drop any extension from team id
        identifier = (teamId != null ? stripLastSegment(teamId) + "." : "") + stripExtension(file);
    }

    private static String stripLastSegment(String name) {
        int extensionPos = name.lastIndexOf('.');
        if (extensionPos > -1) {
            name = name.substring(0, extensionPos);
        }
        return name;
    }

    public void setInfoPlist(File infoPlist) throws IOException {
        // A null file clears the plist; a given file is read once and reused for every later sign
        // call.
        this.infoPlistBuffer = infoPlist == null ? null : BinaryUtil.readToBuffer(infoPlist);
    }

    public void setResourceDir(File resourceDir) throws IOException {
        this.resourceDirBuffer = resourceDir == null ? null : BinaryUtil.readToBuffer(resourceDir);
    }

    /**
     * Replaces the entitlements. With entitlements enabled and a key, the defaults are merged into
     * the parsed dictionary; otherwise the file bytes are used exactly as read. When the format
     * supports the exec segment, the DER form is rebuilt from the parsed dictionary.
     */
    public void loadEntitlements(File entitlementsPlist) throws IOException, BuildException {
        NSObject root;
        try {
            root = PropertyListParser.parse(entitlementsPlist);
        } catch (PropertyListFormatException | ParseException | ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
        if (root instanceof NSDictionary nsDict) {
            if (entitlementsEnabled && keyHolder != null) {
                addDefaultEntitlements(nsDict);
                entitlements = new EntitlementsPlistBlob(nsDict);
            } else {
                entitlements = new EntitlementsPlistBlob(FileUtil.readFile(entitlementsPlist));
            }
            if (CodeDirectory.CodeDirectoryFeature.supportsExecSegment(format)) {
                derEntitlements = new EntitlementsDerBlob(nsDict);
            }
        } else {
            throw new BuildException("Entitlements root unknown " + root + ". The file " + entitlementsPlist + " must contain a dictionary root element.");
        }
    }

    /**
     * Changes and returns the given dictionary. Hardened runtime keys are always forced to true.
     * The application and team identifiers are added only when they are missing and when both a
     * suffix and a team id exist.
     */
    private NSDictionary addDefaultEntitlements(NSDictionary nsDict) {
        boolean nothingSpecified = nsDict.isEmpty();
        for (String entitlement : hardenedRuntimeEntitlements) {
            nsDict.put(entitlement, true);
        }
        if (sandboxed) {
            for (String entitlement : sandboxEntitlements) {
                nsDict.put(entitlement, true);
            }
            if (!isSubprocess) {
                for (String entitlement : inheritEntitlements) {
                    nsDict.put(entitlement, true);
                }
            }
        }
        // The dyld entitlement is considered only when the caller gave an empty dictionary, and
        // added only if entitlementFilter accepts its key and default.
        if (nothingSpecified) {
            for (Map.Entry<String, Boolean> entry : dyldEnvEntitlements.entrySet()) {
                if (entitlementFilter.apply(entry.getKey(), entry.getValue())) {
                    nsDict.put(entry.getKey(), true);
                }
            }
        }
        if (applicationIdSuffix != null && !applicationIdSuffix.isEmpty() && keyHolder != null && keyHolder.getTeamId() != null && !keyHolder.getTeamId().isEmpty()) {
            if (!nsDict.containsKey(APPLICATION_IDENTIFIER_KEY)) {
                // Example: team id ABCDE and suffix com.example.app give ABCDE.com.example.app.
                nsDict.put(APPLICATION_IDENTIFIER_KEY, keyHolder.getTeamId() + "." + applicationIdSuffix);
            }

            if (!nsDict.containsKey(TEAM_IDENTIFIER_KEY)) {
                nsDict.put(TEAM_IDENTIFIER_KEY, keyHolder.getTeamId());
            }
        }
        return nsDict;
    }

    private int entitlementFlags() {
        // Base code directory flags; callers add bit 2 on top of this for ad hoc signing.
        return entitlementsEnabled ? 0x10000 : 0;
    }
}
