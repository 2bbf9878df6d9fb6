/*
 * Collects resources by type and id, then write builds the resource section and patches the PE
 * headers in place. Callers add resources and set the mode flags first and call write last, since
 * write reads the current headers and file length and lays out only what has been added. Adding
 * the same type and id again replaces the earlier data. The icon group and version blocks are
 * built here as little-endian bytes.
 */
package com.install4j.resource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes Windows resources (icons, images, version information and the manifest) into a PE file
 * as a new last section named .rsrc, replacing a .rsrc section that is already last. It also sets
 * the subsystem of the executable.
 */
public class ResourceWriter {

    private static final int RT_ICON = 3;
    private static final int RT_RCDATA = 10;
    private static final int RT_GROUP_ICON = 14;
    private static final int RT_VERSION = 16;
    private static final int RT_MANIFEST = 24;

    /**
     * US English; every resource is stored under this one language.
     */
    private static final int LANGUAGE_ID = 0x0409;
    /**
     * Language 0409 with code page 04b0, which is 1200 in hex, matching LANGUAGE_ID and
     * CODE_PAGE_UNICODE.
     */
    private static final String TRANSLATION = "040904b0";
    private static final int CODE_PAGE_UNICODE = 1200;

    private static final int SUBSYSTEM_GUI = 2;
    private static final int SUBSYSTEM_CONSOLE = 3;
    private static final int GUARD_CF = 0x4000;
    private static final int SECTION_CHARACTERISTICS = 0x40000040; // initialized data, readable
    private static final int SECTION_HEADER_SIZE = 40;
    private static final byte[] SECTION_NAME = {'.', 'r', 's', 'r', 'c', 0, 0, 0};

    private final RandomAccessFile file;
    /**
     * Type, then id, then data; TreeMaps keep both levels ascending, the order the directory
     * entries need.
     */
    private final Map<Integer, Map<Integer, byte[]>> resources = new TreeMap<>();
    private boolean consoleMode;
    private boolean modular;

    public ResourceWriter(RandomAccessFile file) {
        this.file = file;
    }

    /**
     * Adds the images of an icon file as the icon group with id 1.
     */
    public void addSplashFile(File iconFile) throws IOException {
        IconEntry[] icons = new IconFile(iconFile).getIcons();
        ByteBuffer group = newBuffer(6 + 14 * icons.length);
        // Group header: reserved 0, type 1 and the count; each 14-byte entry is the 12-byte image
        // header plus the icon's resource id. Three images give a 48-byte group and icon ids 1 to
        // 3.
        group.putShort((short)0).putShort((short)1).putShort((short)icons.length);
        for (int i = 0; i < icons.length; i++) {
            addResource(RT_ICON, i + 1, icons[i].getData());
            group.put(icons[i].getHeader()).putShort((short)(i + 1));
        }
        addResource(RT_GROUP_ICON, 1, group.array());
    }

    /**
     * Adds the bytes of an image file as raw data with the given id.
     */
    public void addImage(File imageFile, int id) throws IOException {
        addResource(RT_RCDATA, id, Files.readAllBytes(imageFile.toPath()));
    }

    public void setVersionInfo(VersionInfo versionInfo) {
        addResource(RT_VERSION, 1, createVersionResource(versionInfo));
    }

    public void setManifest(byte[] manifest) {
        addResource(RT_MANIFEST, 1, manifest);
    }

    /**
     * Console mode selects the console subsystem, otherwise the GUI subsystem is set.
     */
    public void setConsoleMode(boolean consoleMode) {
        this.consoleMode = consoleMode;
    }

    /**
     * When set, the control flow guard flag is removed from the DLL characteristics.
     */
    public void setModular(boolean modular) {
        this.modular = modular;
    }

    private void addResource(int type, int id, byte[] data) {
        resources.computeIfAbsent(type, k -> new TreeMap<>()).put(id, data);
    }

    /**
     * Writes the resource section and updates the headers. The file pointer is left at the end of
     * the file.
     */
    public void write() throws IOException {
        // Only the first 4096 bytes, or the whole file if it is shorter, are read; the headers and
        // section table must lie within them.
        ByteBuffer headers = newBuffer((int)Math.min(file.length(), 4096));
        file.seek(0);
        file.readFully(headers.array());
        // The offset of the PE signature is stored at 0x3c of the DOS header.
        int peOffset = headers.getInt(0x3c);
        if (headers.getInt(peOffset) != 0x4550) {
            throw new IOException("not a PE file");
        }
        int sectionCount = headers.getShort(peOffset + 6) & 0xffff;
        // The optional header follows the 4-byte signature and the 20-byte file header.
        int optionalHeader = peOffset + 24;
        // Magic 0x20b marks PE32+, whose data directories start at 112 instead of 96; the resource
        // directory is the third 8-byte entry there.
        boolean pe32Plus = headers.getShort(optionalHeader) == 0x20b;
        int sectionAlignment = headers.getInt(optionalHeader + 32);
        int fileAlignment = headers.getInt(optionalHeader + 36);
        int sizeOfHeaders = headers.getInt(optionalHeader + 60);
        int resourceDirectory = optionalHeader + (pe32Plus ? 112 : 96) + 2 * 8;
        // The section table follows the optional header, whose size is given in the file header.
        int sectionTable = optionalHeader + (headers.getShort(peOffset + 20) & 0xffff);

        int lastSection = sectionTable + (sectionCount - 1) * SECTION_HEADER_SIZE;
        int initializedData = headers.getInt(optionalHeader + 8);
        int virtualAddress;
        long rawPointer;
        int sectionHeader;
        // A trailing .rsrc is overwritten in place: its header, address and file position are
        // reused, its raw size is taken off the initialized data total, and the file is cut at its
        // start so the old data is gone.
        if (isResourceSection(headers, lastSection)) {
            sectionHeader = lastSection;
            virtualAddress = headers.getInt(lastSection + 12);
            rawPointer = headers.getInt(lastSection + 20) & 0xffffffffL;
            initializedData -= headers.getInt(lastSection + 16);
            file.setLength(rawPointer);
        } else {
            sectionHeader = lastSection + SECTION_HEADER_SIZE;
            // A new header must fit inside the header area, since section data starts after it.
            if (sectionHeader + SECTION_HEADER_SIZE > sizeOfHeaders) {
                throw new IOException("no room for another section header");
            }
            // The new section starts after the last one, e.g. address 0x5000 with virtual size
            // 0x1234 and alignment 0x1000 gives 0x7000; its data goes at the file end rounded up
            // to the file alignment.
            virtualAddress = align(headers.getInt(lastSection + 12) + headers.getInt(lastSection + 8), sectionAlignment);
            rawPointer = align(file.length(), fileAlignment);
            headers.putShort(peOffset + 6, (short)(sectionCount + 1));
        }

        byte[] section = createResourceSection(virtualAddress);
        // Zero padding fills the raw data up to the file alignment, e.g. 0x350 bytes at alignment
        // 0x200 take 0x400.
        int rawSize = align(section.length, fileAlignment);
        file.seek(rawPointer);
        file.write(section);
        file.write(new byte[rawSize - section.length]);

        // Only name, virtual size, address, raw size, raw pointer and characteristics are set; the
        // other header fields keep their existing bytes.
        headers.put(sectionHeader, SECTION_NAME);
        headers.putInt(sectionHeader + 8, section.length);
        headers.putInt(sectionHeader + 12, virtualAddress);
        headers.putInt(sectionHeader + 16, rawSize);
        headers.putInt(sectionHeader + 20, (int)rawPointer);
        headers.putInt(sectionHeader + 36, SECTION_CHARACTERISTICS);
        headers.putInt(resourceDirectory, virtualAddress);
        headers.putInt(resourceDirectory + 4, section.length);
        // Initialized data grows by the raw size, after the old section's share was removed above.
        headers.putInt(optionalHeader + 8, initializedData + rawSize);
        // The image size ends at the new section, which is always last, rounded up to the section
        // alignment.
        headers.putInt(optionalHeader + 56, align(virtualAddress + section.length, sectionAlignment));
        headers.putInt(optionalHeader + 64, 0); // the checksum is computed when signing
        // The subsystem is always written, so without console mode the file becomes a GUI
        // executable.
        headers.putShort(optionalHeader + 68, (short)(consoleMode ? SUBSYSTEM_CONSOLE : SUBSYSTEM_GUI));
        if (modular) {
            headers.putShort(optionalHeader + 70, (short)(headers.getShort(optionalHeader + 70) & ~GUARD_CF));
        }
        file.seek(0);
        // Only the header area is written back; buffer bytes past it are not written.
        file.write(headers.array(), 0, sizeOfHeaders);
        file.seek(file.length());
    }

    /**
     * Compares all 8 name bytes, including the zero padding after .rsrc.
     */
    private static boolean isResourceSection(ByteBuffer headers, int sectionHeader) {
        for (int i = 0; i < SECTION_NAME.length; i++) {
            if (headers.get(sectionHeader + i) != SECTION_NAME[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The three directory levels (type, id, language) come first, then the data entries, then
     * the data, each piece aligned to 8 bytes. Data entries hold addresses relative to the image
     * base, so the section's virtual address is needed.
     */
    private byte[] createResourceSection(int virtualAddress) {
        // Sizes are computed first so one buffer fits everything: the root directory takes 16
        // bytes plus 8 per type, each type adds an id directory of 16 plus 8 per id, and each id
        // adds a language directory of 24. E.g. icon ids 1 and 2 plus group id 1 give 32 + 80 + 48
        // = 160 directory bytes; with 3 data entries of 16 bytes the data starts at 208.
        int directorySize = 16 + 8 * resources.size();
        int entryCount = 0;
        int dataSize = 0;
        for (Map<Integer, byte[]> ids : resources.values()) {
            directorySize += 16 + 8 * ids.size() + 24 * ids.size();
            entryCount += ids.size();
            for (byte[] data : ids.values()) {
                dataSize += align(data.length, 8);
            }
        }
        int nextEntry = directorySize;
        int nextData = directorySize + 16 * entryCount;
        ByteBuffer buffer = newBuffer(nextData + dataSize);

        int nextDirectory = writeDirectory(buffer, 0, resources.size());
        int typeIndex = 0;
        for (Map.Entry<Integer, Map<Integer, byte[]>> type : resources.entrySet()) {
            Map<Integer, byte[]> ids = type.getValue();
            int idDirectory = nextDirectory;
            // The high bit marks the target as a subdirectory; its offset is relative to the
            // section start.
            putDirectoryEntry(buffer, 16 + 8 * typeIndex++, type.getKey(), 0x80000000 | idDirectory);
            // Directories are laid out depth-first: a type's id directory is followed by the
            // language directories of its ids.
            nextDirectory = writeDirectory(buffer, idDirectory, ids.size());
            int idIndex = 0;
            for (Map.Entry<Integer, byte[]> id : ids.entrySet()) {
                int languageDirectory = nextDirectory;
                putDirectoryEntry(buffer, idDirectory + 16 + 8 * idIndex++, id.getKey(), 0x80000000 | languageDirectory);
                nextDirectory = writeDirectory(buffer, languageDirectory, 1);
                // The language entry points at a data entry, so its target has no high bit.
                putDirectoryEntry(buffer, languageDirectory + 16, LANGUAGE_ID, nextEntry);

                byte[] data = id.getValue();
                // Data entries hold the address relative to the image base and the size; their
                // code page and reserved fields stay zero.
                buffer.putInt(nextEntry, virtualAddress + nextData);
                buffer.putInt(nextEntry + 4, data.length);
                nextEntry += 16;
                buffer.put(nextData, data);
                nextData += align(data.length, 8);
            }
        }
        return buffer.array();
    }

    /**
     * Writes a directory header for entryCount id entries and returns the offset after its
     * entries.
     */
    private static int writeDirectory(ByteBuffer buffer, int offset, int entryCount) {
        // The named entry count, time stamp and version stay zero; only the id entry count at
        // offset 14 is set.
        buffer.putShort(offset + 14, (short)entryCount);
        return offset + 16 + 8 * entryCount;
    }

    private static void putDirectoryEntry(ByteBuffer buffer, int offset, int id, int target) {
        buffer.putInt(offset, id);
        buffer.putInt(offset + 4, target);
    }

    private static byte[] createVersionResource(VersionInfo versionInfo) {
        // Thirteen 4-byte fields; the subtype and the two date fields at the end stay zero.
        ByteBuffer fixedInfo = newBuffer(52);
        fixedInfo.putInt(0xfeef04bd).putInt(0x10000);
        fixedInfo.putInt(versionPair(versionInfo.getFileVersionPart(1), versionInfo.getFileVersionPart(2)));
        fixedInfo.putInt(versionPair(versionInfo.getFileVersionPart(3), versionInfo.getFileVersionPart(4)));
        fixedInfo.putInt(versionPair(versionInfo.getProductVersionPart(1), versionInfo.getProductVersionPart(2)));
        fixedInfo.putInt(versionPair(versionInfo.getProductVersionPart(3), versionInfo.getProductVersionPart(4)));
        fixedInfo.putInt(0x3f).putInt(0).putInt(0x40004).putInt(1); // flags mask, flags, NT windows, application

        byte[] strings = block(TRANSLATION, null, true,
                stringBlock("CompanyName", versionInfo.getCompanyName()),
                stringBlock("FileDescription", versionInfo.getFileDescription()),
                stringBlock("FileVersion", versionInfo.getFileVersion()),
                stringBlock("InternalName", versionInfo.getInternalName()),
                stringBlock("LegalCopyright", versionInfo.getCopyright()),
                stringBlock("OriginalFilename", versionInfo.getOriginalFileName()),
                stringBlock("ProductName", versionInfo.getProductName()),
                stringBlock("ProductVersion", versionInfo.getProductVersion()));
        // Language and code page of the translation, in that order, matching the key of the string
        // table.
        byte[] translation = newBuffer(4).putShort((short)LANGUAGE_ID).putShort((short)CODE_PAGE_UNICODE).array();
        return block("VS_VERSION_INFO", fixedInfo.array(), false,
                block("StringFileInfo", null, true, strings),
                block("VarFileInfo", null, true, block("Translation", translation, false)));
    }

    /**
     * E.g. parts 5 and 3 give 0x00050003; masking keeps a negative short from spilling into the
     * high half.
     */
    private static int versionPair(short high, short low) {
        return (high & 0xffff) << 16 | (low & 0xffff);
    }

    private static byte[] stringBlock(String key, String value) {
        // The value is stored as null-terminated UTF-16LE text, so "1.0" becomes 8 bytes and a
        // value length of 4.
        return block(key, (value + "\0").getBytes(StandardCharsets.UTF_16LE), true);
    }

    /**
     * A version information block: length, value length, type (1 for text), the key, the value and
     * the children, each aligned to 4 bytes. The length of a text value counts characters.
     */
    private static byte[] block(String key, byte[] value, boolean text, byte[]... children) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Placeholder for length, value length and type, filled in once the full size is known.
        out.writeBytes(new byte[6]);
        out.writeBytes((key + "\0").getBytes(StandardCharsets.UTF_16LE));
        int valueLength = 0;
        if (value != null) {
            pad(out);
            out.writeBytes(value);
            // Text lengths count UTF-16 units including the terminator; binary values count bytes.
            valueLength = text ? value.length / 2 : value.length;
        }
        for (byte[] child : children) {
            pad(out);
            out.writeBytes(child);
        }
        byte[] result = out.toByteArray();
        // The length covers header, key, value and children, but not padding after the last child,
        // which the parent adds when it pads before the next child.
        ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short)result.length).putShort((short)valueLength).putShort((short)(text ? 1 : 0));
        return result;
    }

    private static void pad(ByteArrayOutputStream out) {
        // Zero bytes up to the next multiple of 4, e.g. 38 bytes get 2 more.
        out.writeBytes(new byte[align(out.size(), 4) - out.size()]);
    }

    private static ByteBuffer newBuffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int align(int value, int alignment) {
        // Rounds up to a multiple of the alignment, e.g. 0x6234 at 0x1000 gives 0x7000; the
        // alignment must be positive.
        return (value + alignment - 1) / alignment * alignment;
    }

    private static long align(long value, int alignment) {
        // Same rounding for file lengths, which may exceed the int range.
        return (value + alignment - 1) / alignment * alignment;
    }
}
