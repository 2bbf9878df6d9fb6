/*
 * Builds and serializes a code directory blob. The layout is a header whose optional fields depend
 * on the feature level, then the NUL-terminated identifier and team id, then the special-slot
 * digests in descending slot order, then one digest per code page. Callers add special slots with
 * addSpecialBlob and page digests with setPages or setSingleBlob. size may be called before the
 * pages are set, because it then estimates the page digests from codeLimit.
 */
package com.install4j.f.a.signature;

import com.install4j.security.DigestType;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CodeDirectory implements Blob {

    public static final int NO_PAGE_SHIFT = 0;
    public static final int PAGE_SIZE_4K = 4096;
    private static final long UINT32_MAX = 0xffffffffL;
    public static final int SHA2_DIGEST_CODE = 2;
    public static final int LIMIT_64K = 64 * 1024;

    public static final int CODE_DIRECTORY_MAGIC = 0xfade0c02;

    private final byte[] identifier;
    private final byte[] teamIdBytes;

    /**
     * Digests of the code pages in page order, with slot numbers starting at 1; writeTo emits them
     * last.
     */
    private final List<CodeSlot> specialBlobs = new ArrayList<>();
    private final TreeSet<CodeSlot> codeSlotBlobs = new TreeSet<>();
    /**
     * Highest slot number added; writeTo emits this many special slots and fills any gaps with
     * zero digests.
     */
    private int maxSlotIndex = 0;
    private long codeLimit;
    private final int pageShift;
    private CodeDirectoryFeature minFeature;
    private int flags;
    private final DigestType digestType;
    private long execSegOffset;
    private long execSegLimit;
    private long execSegFlags;

    public CodeDirectory(@NotNull String identifier, @NotNull String teamIdentifier, @Nullable CodeDirectoryFeature minFeatureIn, int pageShift, DigestType digestType) {
        this.pageShift = pageShift;
        this.digestType = digestType;
        this.identifier = toNulTerminatedUtf8(identifier);
        if (minFeatureIn != null) {
            minFeature = minFeatureIn;
        } else {
            // A null feature defaults to EXEC_SEGMENT, which also brings in the team id and 64-bit
            // code limit fields.
            minFeature = CodeDirectoryFeature.EXEC_SEGMENT;
        }
        // The team id is kept only if it is non-empty and the level has a team offset field;
        // otherwise the empty array adds nothing to size, and a zero offset is written.
        if (!teamIdentifier.isEmpty() && minFeature.featureLevel >= CodeDirectoryFeature.TEAM_ID.featureLevel) {
            teamIdBytes = toNulTerminatedUtf8(teamIdentifier);
        } else {
            teamIdBytes = new byte[0];
        }
    }

    public void setExecSegment(long execSegOffset, long execSegLimit, long execSegFlags) {
        this.execSegOffset = execSegOffset;
        this.execSegLimit = execSegLimit;
        this.execSegFlags = execSegFlags;
    }

    private static byte[] toNulTerminatedUtf8(@NotNull String s) {
        return (s + "\0").getBytes(StandardCharsets.UTF_8);
    }

    public void addSpecialBlob(@NotNull BlobType type, ByteBuffer dataBuffer) {
        CodeSlot codeSlot = new CodeSlot(type.getSlot(), digestType, dataBuffer);
        codeSlotBlobs.add(codeSlot);
        int cdType = type.getSlot();
        if (cdType > maxSlotIndex) {
            maxSlotIndex = cdType;
        }
    }

    public void setCodeLimit(long codeLimit) {
        this.codeLimit = codeLimit;
        // A limit over 0xffffffff, such as 5 GiB, needs the 64-bit field, so a lower level is
        // raised to CODE_LIMIT_64; a higher level is kept.
        if (codeLimit > UINT32_MAX && minFeature.featureLevel < CodeDirectoryFeature.CODE_LIMIT_64.featureLevel) {
            minFeature = CodeDirectoryFeature.CODE_LIMIT_64;
        }
    }

    public void setPages(ByteBuffer dataBuffer) {
        // The buffer's limit becomes the code limit; an int limit never exceeds the 32-bit range,
        // so this path never raises the level.
        setCodeLimit(dataBuffer.limit());
        specialBlobs.clear();
        if (pageShift == 0) {
            specialBlobs.add(new CodeSlot(1, digestType, dataBuffer));
        } else {
            int pageSize = getPageSize();
            // Starts from limit 0 and grows it by one page per pass. With codeLimit 10000 and
            // 4096-byte pages, the limits are 4096, 8192 and 10000, giving slots 1, 2 and 3.
            // Because of the do-while, an empty buffer still yields one slot, and the buffer ends
            // with its limit at codeLimit.
            dataBuffer.limit(0);
            do {
                dataBuffer.limit((int) Math.min(codeLimit, dataBuffer.limit() + pageSize));
                specialBlobs.add(new CodeSlot(specialBlobs.size() + 1, digestType, dataBuffer));
            } while (dataBuffer.limit() < codeLimit);
        }
    }

    public int getPageSize() {
        // A zero shift means one page spanning the whole code; otherwise a shift of 12 gives 4096.
        return pageShift == 0 ? Integer.MAX_VALUE : (1 << pageShift);
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setSingleBlob(long codeLimit, byte[] blob) {
        setCodeLimit(codeLimit);
        // Clears earlier page digests and sets the limit before the check, so a failing call still
        // changes both.
        specialBlobs.clear();
        if (pageShift != 0) {
            throw new UnsupportedOperationException("can only be called with pageSize == 0");
        }
        specialBlobs.add(new CodeSlot(1, digestType, null).setDigest(blob));
    }

    public DigestType getDigestType() {
        return digestType;
    }

    @Override
    public int size() {
        int size = headerSize() + identifier.length + teamIdBytes.length + digestType.getDigestSize() * (maxSlotIndex + specialBlobs.size());
        // With no pages set yet, the page digests are estimated from codeLimit: 10000 bytes with
        // 4096-byte pages and 32-byte digests gives three pages, adding 96 bytes.
        if (specialBlobs.isEmpty() && codeLimit > 0) {
            if (pageShift == 0) {
                size += digestType.getDigestSize();
            } else {
                int pageSize = getPageSize();
                // one digest per page, rounding the page count up
                size += (int) (digestType.getDigestSize() * ((codeLimit + pageSize - 1L) / pageSize));
            }
        }
        return size;
    }

    private int headerSize() {
        // 48 bytes of fields are present at every level, and each level adds its fields on top of
        // the lower ones, so the default EXEC_SEGMENT gives 48 + 4 + 12 + 24 = 88.
        int headerSize = 48;
        if (minFeature.featureLevel >= CodeDirectoryFeature.TEAM_ID.featureLevel) {
            headerSize += 4;
        }
        if (minFeature.featureLevel >= CodeDirectoryFeature.CODE_LIMIT_64.featureLevel) {
            headerSize += 12;
        }
        if (minFeature.featureLevel >= CodeDirectoryFeature.EXEC_SEGMENT.featureLevel) {
            headerSize += 24;
        }
        if (minFeature.featureLevel >= CodeDirectoryFeature.RUNTIME_AND_PRE_ENCRYPTED.featureLevel) {
            headerSize += 8;
        }
        return headerSize;
    }

    @Override
    public void writeTo(DataOutput os) throws IOException {
        os.writeInt(CODE_DIRECTORY_MAGIC);
        os.writeInt(size());
        os.writeInt(minFeature.featureLevel);
        os.writeInt(flags);
        // Offset of the first page digest: the page digests are written last, so they start at
        // size minus their total length.
        os.writeInt(size() - specialBlobs.size() * digestType.getDigestSize());
        // The identifier starts right after the header.
        os.writeInt(headerSize());
        os.writeInt(maxSlotIndex);
        os.writeInt(specialBlobs.size());
        long longCodeLimit = 0;
        if (codeLimit > UINT32_MAX) {
            // A limit beyond 32 bits writes -1 here and the real value in the 64-bit field, which
            // setCodeLimit has already made sure is present.
            os.writeInt(-1);
            longCodeLimit = codeLimit;
        } else {
            os.writeInt((int) codeLimit);
        }
        os.writeByte(digestType.getDigestSize());
        os.writeByte(digestCode());
        os.writeByte(NO_PAGE_SHIFT);
        os.writeByte(pageShift);
        os.writeInt(0);
        os.writeInt(0);
        if (minFeature.featureLevel >= CodeDirectoryFeature.TEAM_ID.featureLevel) {
            // The team id follows the identifier directly, so its offset is the header size plus
            // the identifier length.
            os.writeInt(teamIdBytes.length > 0 ? headerSize() + identifier.length : 0);
        }
        if (minFeature.featureLevel >= CodeDirectoryFeature.CODE_LIMIT_64.featureLevel) {
            os.writeInt(0);
            os.writeLong(longCodeLimit);
        }
        if (minFeature.featureLevel >= CodeDirectoryFeature.EXEC_SEGMENT.featureLevel) {
            os.writeLong(execSegOffset);
            os.writeLong(execSegLimit);
            os.writeLong(execSegFlags);
        }
        if (minFeature.featureLevel >= CodeDirectoryFeature.RUNTIME_AND_PRE_ENCRYPTED.featureLevel) {
            os.writeInt(0);
            os.writeInt(0);
        }
        os.write(identifier);
        os.write(teamIdBytes);
        // Each digest goes to index slot - 1, so slots never added stay null.
        byte[][] slotData = new byte[maxSlotIndex][];
        for (CodeSlot codeSlotBlob : codeSlotBlobs) {
            slotData[codeSlotBlob.getSlot() - 1] = codeSlotBlob.getDigest();
        }
        // Writing from the highest index down puts slot 1 next to the page digests. For example,
        // slots 2 and 5 with maxSlotIndex 5 write slot 5, zeros, zeros, slot 2, zeros.
        for (int i = slotData.length - 1; i >= 0; i--) {
            byte[] data = slotData[i];
            if (data == null) {
                data = new byte[digestType.getDigestSize()];
            }
            os.write(data);
        }
        for (CodeSlot specialBlob : specialBlobs) {
            os.write(specialBlob.getDigest());
        }
    }

    public static DigestType digestTypeFromCode(int code) {
        // Inverse of digestCode: 1 maps to SHA1, 2 to SHA2, and any other code throws.
        return switch (code) {
            case 1 -> DigestType.SHA1;
            case SHA2_DIGEST_CODE -> DigestType.SHA2;
            default -> throw new IllegalArgumentException("unsupported digest algorithm " + code);
        };
    }

    private int digestCode() {
        return switch (digestType) {
            case SHA1 -> 1;
            case SHA2 -> SHA2_DIGEST_CODE;
            default -> throw new IllegalArgumentException("unsupported digest algorithm " + digestType);
        };
    }

    /**
     * Levels grow in declaration order, and every check compares them with >=, so each level
     * includes the header fields of all lower levels.
     */
    public enum CodeDirectoryFeature {

        SCATTER("scatter", 0x00020100),
        TEAM_ID("teamId", 0x00020200),
        CODE_LIMIT_64("codeLimit64", 0x00020300),
        EXEC_SEGMENT("execSegment", 0x00020400),
        RUNTIME_AND_PRE_ENCRYPTED("runtimeAndPreEncrypted", 0x00020500);

        final String featureName;
        final int featureLevel;

        CodeDirectoryFeature(String featureName, int featureLevel) {
            this.featureName = featureName;
            this.featureLevel = featureLevel;
        }

        @Nullable
        public static CodeDirectoryFeature fromName(@Nullable String name) {
            if (name != null) {
                for (CodeDirectoryFeature codeDirectoryFeature : CodeDirectoryFeature.values()) {
                    if (codeDirectoryFeature.featureName.equals(name)) {
                        return codeDirectoryFeature;
                    }
                }
            }
            return null;
        }

        public static boolean supportsExecSegment(@Nullable CodeDirectoryFeature codeDirectoryFeature) {
            return codeDirectoryFeature == null || codeDirectoryFeature.featureLevel >= EXEC_SEGMENT.featureLevel;
        }
    }

}
