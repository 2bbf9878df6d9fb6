/*
 * Collects typed tag entries in a map sorted by tag number and serializes them as an RPM header
 * structure: a 16-byte preamble, then an index of 16-byte entries, then the data store. Subclasses
 * fill entries with the put methods and then call write. A later put for the same tag replaces the
 * earlier value. The region entry is written first in the index, and its 16-byte trailer, appended
 * to the store, points back over all index entries with a negative offset.
 */
package com.install4j.a.rpm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * The header structure that RPM uses for both the signature and the header: magic, index entries
 * sorted by tag and the data store. The first entry is the region tag, whose 16-byte trailer ends
 * the data store.
 */
abstract class RpmStructure {
    static final int INT16 = 3;
    static final int INT32 = 4;
    static final int STRING = 6;
    static final int BIN = 7;
    static final int STRING_ARRAY = 8;
    static final int I18NSTRING = 9;

    private final int regionTag;
    /**
     * Maps each tag to {type, count, data bytes}. TreeMap iteration gives ascending tag order for
     * the index.
     */
    private final Map<Integer, Object[]> tags = new TreeMap<>();

    RpmStructure(int regionTag) {
        this.regionTag = regionTag;
    }

    void putString(int tag, String value) {
        // Strings get a trailing NUL and count 1, because the count is the number of entries, not
        // bytes.
        put(tag, STRING, 1, (value + "\0").getBytes(StandardCharsets.UTF_8));
    }

    void putI18nString(int tag, String value) {
        put(tag, I18NSTRING, 1, (value + "\0").getBytes(StandardCharsets.UTF_8));
    }

    void putStrings(int tag, String... values) {
        StringBuilder data = new StringBuilder();
        for (String value : values) {
            data.append(value).append('\0');
        }
        // The count is the number of strings, each ending in NUL. An empty array gives count 0 and
        // no data.
        put(tag, STRING_ARRAY, values.length, data.toString().getBytes(StandardCharsets.UTF_8));
    }

    void putInts(int tag, int... values) {
        byte[] data = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            for (int b = 0; b < 4; b++) {
                // Big-endian: the value 0x01020304 becomes the bytes 01 02 03 04.
                data[i * 4 + b] = (byte) (values[i] >>> (24 - 8 * b));
            }
        }
        put(tag, INT32, values.length, data);
    }

    void putShorts(int tag, int... values) {
        byte[] data = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            data[i * 2] = (byte) (values[i] >>> 8);
            data[i * 2 + 1] = (byte) values[i];
        }
        put(tag, INT16, values.length, data);
    }

    void putBin(int tag, byte[] value) {
        // For BIN the count is the number of bytes.
        put(tag, BIN, value.length, value);
    }

    private void put(int tag, int type, int count, byte[] data) {
        tags.put(tag, new Object[] {type, count, data});
    }

    /**
     * Returns the number of bytes written.
     */
    int write(OutputStream outputStream) throws IOException {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream indexOut = new DataOutputStream(index);
        ByteArrayOutputStream store = new ByteArrayOutputStream();
        // One extra entry for the region tag, which is not in the map.
        int entryCount = tags.size() + 1;
        for (Map.Entry<Integer, Object[]> tag : tags.entrySet()) {
            int type = (Integer) tag.getValue()[0];
            int alignment = type == INT32 ? 4 : type == INT16 ? 2 : 1;
            // INT32 and INT16 data must start at a multiple of their size, so zero bytes are
            // inserted first. For example, after a 5-byte string, 3 pad bytes put the ints at
            // offset 8.
            while (store.size() % alignment != 0) {
                store.write(0);
            }
            writeIndexEntry(indexOut, tag.getKey(), type, store.size(), (Integer) tag.getValue()[1]);
            store.write((byte[]) tag.getValue()[2]);
        }
        // The trailer follows all data, so its offset is the store size before it is written.
        int trailerOffset = store.size();
        // The trailer is an index entry stored inside the data. Its offset -entryCount*16 points
        // back over the whole index; 6 entries give -96.
        writeIndexEntry(new DataOutputStream(store), regionTag, BIN, -entryCount * 16, 16);

        DataOutputStream out = new DataOutputStream(outputStream);
        // Preamble: magic, four reserved zero bytes, entry count, and store size. The store size
        // includes the trailer, since it is taken after the trailer was added.
        out.writeInt(0x8eade801);
        out.writeInt(0);
        out.writeInt(entryCount);
        out.writeInt(store.size());
        // The region entry must come first in the index, ahead of the tags in sorted order.
        writeIndexEntry(out, regionTag, BIN, trailerOffset, 16);
        index.writeTo(out);
        store.writeTo(out);
        out.flush();
        // 16 preamble bytes plus 16 per index entry plus the store. Any padding after it is left
        // to the caller, as RpmSignature does.
        return 16 + entryCount * 16 + store.size();
    }

    private static void writeIndexEntry(DataOutputStream out, int tag, int type, int offset, int count) throws IOException {
        out.writeInt(tag);
        out.writeInt(type);
        out.writeInt(offset);
        out.writeInt(count);
    }
}
