/*
 * Builds the AppleDouble file in two passes. First the attribute entries and values are laid out
 * in memory, because each entry needs the absolute offset of its value. Then the header, the entry
 * table, the padded Finder info, the ATTR header, the entries and the values are written in order.
 * The Finder info entry runs from its offset to the end of the file, and the resource fork entry
 * is empty at the end.
 */
package com.install4j.codesign;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes an AppleDouble file ("._name") that carries extended attributes, as macOS stores them
 * on file systems and in archives without native support. Layout: the AppleDouble header, a
 * Finder info entry that holds the "ATTR" block with the attributes, and an empty resource fork.
 */
class AppleDoubleWriter {
    private static final int APPLE_DOUBLE_MAGIC = 0x00051607;
    private static final int APPLE_DOUBLE_VERSION = 0x00020000;
    private static final int FINDER_INFO_ENTRY = 9;
    private static final int RESOURCE_FORK_ENTRY = 2;
    /**
     * A 26-byte header (magic, version, 16-byte filler, entry count) plus two 12-byte descriptors
     * of id, offset and length: 50 bytes in all.
     */
    private static final int HEADER_SIZE = 26 + 2 * 12;
    private static final int ATTR_HEADER_SIZE = 36;
    private static final int FINDER_INFO_SIZE = 32;

    static void writeArchive(File file, Map<String, byte[]> attributes) throws IOException {
        // Attribute entries: offset, length, flags, name length, NUL-terminated name, padded to 4.
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        // The Finder info starts at 50 and takes 32 bytes plus 2 zero bytes, so the ATTR header
        // starts at 84, and after its 36 bytes the first entry starts at 120.
        int attrStart = HEADER_SIZE + FINDER_INFO_SIZE + 2;
        int entriesSize = 0;
        for (String name : attributes.keySet()) {
            // Same size formula as the padding below: 11 fixed bytes, the name and its NUL,
            // rounded up to 4. For example, a 3-byte name takes 16 bytes, one of them padding.
            // Both loops must see the map in the same order; an empty map gives a 120-byte file.
            entriesSize += (11 + name.getBytes(StandardCharsets.UTF_8).length + 1 + 3) & ~3;
        }
        int dataStart = attrStart + ATTR_HEADER_SIZE + entriesSize;
        DataOutputStream entryOut = new DataOutputStream(entries);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> attribute : attributes.entrySet()) {
            byte[] name = attribute.getKey().getBytes(StandardCharsets.UTF_8);
            // Absolute offset of this value: the data start plus the sizes of the values written
            // before it.
            entryOut.writeInt(dataStart + data.size());
            entryOut.writeInt(attribute.getValue().length);
            entryOut.writeShort(0);
            entryOut.writeByte(name.length + 1);
            entryOut.write(name);
            entryOut.writeByte(0);
            entryOut.write(new byte[((11 + name.length + 1 + 3) & ~3) - (11 + name.length + 1)]);
            data.write(attribute.getValue());
        }
        int totalSize = dataStart + data.size();

        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(APPLE_DOUBLE_MAGIC);
            out.writeInt(APPLE_DOUBLE_VERSION);
            out.write("Mac OS X        ".getBytes(StandardCharsets.US_ASCII));
            out.writeShort(2);
            out.writeInt(FINDER_INFO_ENTRY);
            out.writeInt(HEADER_SIZE);
            out.writeInt(totalSize - HEADER_SIZE);
            out.writeInt(RESOURCE_FORK_ENTRY);
            out.writeInt(totalSize);
            out.writeInt(0);
            out.write(new byte[FINDER_INFO_SIZE + 2]);
            out.write("ATTR".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(0);
            out.writeInt(totalSize);
            out.writeInt(dataStart);
            out.writeInt(data.size());
            out.write(new byte[12]);
            out.writeShort(0);
            out.writeShort(attributes.size());
            entries.writeTo(out);
            data.writeTo(out);
        }
    }
}
