/*
 * Collects typed blobs and writes them as one blob, deriving each index offset from the sizes of
 * the blobs before it.
 */
package com.install4j.f.a.signature;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Magic, total length and count, then a (type, offset) index and the blobs in the order added.
 */
public class SuperBlob<T extends Blob> implements Blob {
    private final int magic;
    private final List<Integer> types = new ArrayList<>();
    private final List<T> blobs = new ArrayList<>();

    public SuperBlob(int magic) {
        this.magic = magic;
    }

    public void addBlob(int type, T blob) {
        types.add(type);
        blobs.add(blob);
    }

    public int getLength() {
        return size();
    }

    @Override
    public int size() {
        // 12 header bytes, 8 per index entry, then the blobs: two blobs of 100 and 40 bytes give
        // 168.
        int size = 12 + 8 * blobs.size();
        for (T blob : blobs) {
            size += blob.size();
        }
        return size;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        out.writeInt(magic);
        out.writeInt(size());
        out.writeInt(blobs.size());
        // Offsets count from the start of the superblob, so with two blobs the first sits at 28
        // and the second at 28 plus the first blob's size.
        int offset = 12 + 8 * blobs.size();
        for (int i = 0; i < blobs.size(); i++) {
            out.writeInt(types.get(i));
            out.writeInt(offset);
            // Each blob's size must equal what its writeTo emits, or later offsets point at the
            // wrong bytes.
            offset += blobs.get(i).size();
        }
        for (T blob : blobs) {
            blob.writeTo(out);
        }
    }
}
