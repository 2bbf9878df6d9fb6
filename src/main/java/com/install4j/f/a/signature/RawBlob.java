/*
 * Blob backed by a byte array that is written out verbatim and whose size is the array's length;
 * subclasses use the protected constructor and fill data themselves.
 */
package com.install4j.f.a.signature;

import java.io.DataOutput;
import java.io.IOException;

public class RawBlob implements Blob {

    protected byte[] data;

    public RawBlob(byte[] data) {
        this.data = data;
    }

    protected RawBlob() {}
    
    @Override
    public void writeTo(DataOutput out) throws IOException {
        out.write(data);
    }

    @Override
    public int size() {
        return data.length;
    }

    public byte[] toBytes() {
        // Returns the internal array, so changes to its contents show up in writeTo.
        return data;
    }
}
