/*
 * Holds one image of an icon file; read fills it from a 16-byte directory entry and the data that
 * entry points to. ResourceWriter copies the header into the icon group resource and the data into
 * an icon resource.
 */
package com.install4j.resource;

import com.welneria.internal.io.BinaryReader;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One image of an icon file: its directory entry and its image data.
 */
public class IconEntry {

    /**
     * Bytes 0 to 11 of the entry; bytes 8 to 11 hold the image size.
     */
    private final byte[] header = new byte[12];
    private byte[] data;

    /**
     * Reads the 16-byte directory entry at the reader's position, then the image data it points
     * to, leaving the file pointer after the entry.
     */
    void read(BinaryReader in, RandomAccessFile raFile) throws IOException {
        in.readFully(header);
        int offset = in.readInt();
        long position = raFile.getFilePointer();
        // The size is assembled little-endian from bytes 8 to 11, e.g. 0x68 0x22 0x00 0x00 gives
        // 0x2268 bytes.
        data = new byte[(header[8] & 0xff) | (header[9] & 0xff) << 8 | (header[10] & 0xff) << 16 | (header[11] & 0xff) << 24];
        // The offset is taken as unsigned, so values at or above 2^31 do not turn negative.
        raFile.seek(offset & 0xffffffffL);
        raFile.readFully(data);
        // Returning to the saved position lets the caller read the next entry right after this
        // one.
        raFile.seek(position);
    }

    /**
     * Width, height, color count, reserved byte, planes, bit count and data size: the first 12
     * bytes of the entry, which the icon group resource repeats.
     */
    public byte[] getHeader() {
        return header;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * 0 in the entry stands for 256.
     */
    public int getWidth() {
        return header[0] == 0 ? 256 : header[0] & 0xff;
    }
}
