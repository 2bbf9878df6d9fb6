/*
 * Adds one stored file to an existing zip without rewriting the bytes before its central
 * directory. readLayout locates the end of central directory record, follows a ZIP64 locator if
 * one precedes it, and captures the central directory's offset and size plus the raw end records.
 * writeEntry needs a Layout read from the same, unchanged file. It truncates at the central
 * directory, appends the local header and content, then rewrites the old central directory plus a
 * new header and patched copies of the end records.
 */
package com.install4j.compiler.appx;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Finds the central directory of a package zip and adds a stored entry in front of it, which is how
 * the signature file is added without touching the signed content. The end records after the
 * central directory keep their form; only their counts, sizes and offsets change.
 */
public class AppxPackageUtil {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int ZIP64_EOCD_SIGNATURE = 0x06064b50;
    private static final int ZIP64_LOCATOR_SIGNATURE = 0x07064b50;
    private static final int LOCAL_HEADER_SIGNATURE = 0x04034b50;
    private static final int CENTRAL_HEADER_SIGNATURE = 0x02014b50;
    /**
     * Size of the end of central directory record without its comment; the 20-byte ZIP64 locator,
     * when present, sits directly in front of it.
     */
    private static final int EOCD_SIZE = 22;
    private static final int ZIP64_LOCATOR_SIZE = 20;

    public static Layout readLayout(RandomAccessFile file) throws IOException {
        // The tail must hold a record with the longest possible comment of 0xffff bytes, so the
        // window is that plus 22 bytes, or the whole file if it is shorter.
        int tailLength = (int) Math.min(file.length(), 0xffff + EOCD_SIZE);
        ByteBuffer tail = read(file, file.length() - tailLength, tailLength);
        // Scanning backwards from the last possible record start finds the signature nearest the
        // file's end first.
        for (int position = tailLength - EOCD_SIZE; position >= 0; position--) {
            if (tail.getInt(position) == EOCD_SIGNATURE) {
                // Central directory size and offset sit at 12 and 16 in the record and are read as
                // unsigned 32-bit values.
                long size = tail.getInt(position + 12) & 0xffffffffL;
                long offset = tail.getInt(position + 16) & 0xffffffffL;
                int locator = position - ZIP64_LOCATOR_SIZE;
                // A locator directly before the record holds, at offset 8, the position of the
                // ZIP64 end record.
                if (locator >= 0 && tail.getInt(locator) == ZIP64_LOCATOR_SIGNATURE) {
                    ByteBuffer record = read(file, tail.getLong(locator + 8), 56);
                    if (record.getInt(0) != ZIP64_EOCD_SIGNATURE) {
                        throw new IOException("damaged zip64 end of central directory");
                    }
                    // The ZIP64 record's 64-bit size and offset, at 40 and 48, replace the 32-bit
                    // values.
                    size = record.getLong(40);
                    offset = record.getLong(48);
                }
                // The end part is everything behind the central directory. For example, with no
                // ZIP64 records, a 1000-byte file with a 200-byte directory at 778 leaves the 22
                // bytes from 978.
                return new Layout(offset, size, read(file, offset + size, (int) (file.length() - offset - size)));
            }
        }
        throw new IOException("end of central directory not found");
    }

    /**
     * Writes the entry, stored, where the central directory began, followed by the central
     * directory with the new entry and the updated end records.
     */
    public static void writeEntry(File file, String name, byte[] content, Layout layout) throws IOException {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(content);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // The old central directory has to be read now, because setLength further down cuts
            // the file at its start.
            byte[] centralDirectory = new byte[(int) layout.size];
            out.seek(layout.offset);
            out.readFully(centralDirectory);

            // The entry is stored as method 0, with version 20, zero flags, time and date, and
            // compressed size equal to uncompressed size.
            ByteBuffer local = ByteBuffer.allocate(30 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
            local.putInt(LOCAL_HEADER_SIGNATURE).putShort((short) 20).putShort((short) 0).putShort((short) 0).putInt(0)
                    .putInt((int) crc.getValue()).putInt(content.length).putInt(content.length)
                    .putShort((short) nameBytes.length).putShort((short) 0).put(nameBytes);

            // The central header's last field, the local header offset, is layout.offset, because
            // the new entry is written where the old directory began.
            ByteBuffer central = ByteBuffer.allocate(46 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
            central.putInt(CENTRAL_HEADER_SIGNATURE).putShort((short) 20).putShort((short) 20).putShort((short) 0).putShort((short) 0).putInt(0)
                    .putInt((int) crc.getValue()).putInt(content.length).putInt(content.length)
                    .putShort((short) nameBytes.length).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0).putInt(0)
                    .putInt((int) layout.offset).put(nameBytes);

            // For example, with the old directory at 5000 and 300 bytes long, a 10-byte name and
            // 2000 bytes of content, the local header takes 40 bytes. The directory then starts at
            // 7040 and grows to 300 + 56 = 356 bytes.
            long centralDirectoryOffset = layout.offset + local.capacity() + content.length;
            long centralDirectorySize = centralDirectory.length + central.capacity();
            // The end records are cloned so the Layout's buffer stays unchanged.
            ByteBuffer end = ByteBuffer.wrap(layout.end.array().clone()).order(ByteOrder.LITTLE_ENDIAN);
            int eocd = end.capacity() - EOCD_SIZE;
            // The EOCD record is the last one in the end part, so scanning back from 22 bytes
            // before its end finds it.
            while (end.getInt(eocd) != EOCD_SIGNATURE) {
                eocd--;
            }
            // When the end part starts with a ZIP64 record, both its entry counts go up by one and
            // it gets the new size and offset. Its locator then points to it, directly after the
            // new directory.
            if (end.getInt(0) == ZIP64_EOCD_SIGNATURE) {
                end.putLong(24, end.getLong(24) + 1).putLong(32, end.getLong(32) + 1).putLong(40, centralDirectorySize).putLong(48, centralDirectoryOffset);
                end.putLong(eocd - ZIP64_LOCATOR_SIZE + 8, centralDirectoryOffset + centralDirectorySize);
            }
            // Entry counts at 8 and 10 go up by one unless they hold 0xffff, which leaves the real
            // counts in the ZIP64 record.
            for (int field = eocd + 8; field <= eocd + 10; field += 2) {
                if (end.getShort(field) != (short) 0xffff) {
                    end.putShort(field, (short) (end.getShort(field) + 1));
                }
            }
            // A size of 0xffffffff also defers to ZIP64, and then neither the size nor the offset
            // is touched.
            if (end.getInt(eocd + 12) != -1) {
                end.putInt(eocd + 12, (int) centralDirectorySize).putInt(eocd + 16, (int) centralDirectoryOffset);
            }

            // Cutting first removes the old directory and end records, so the writes that follow
            // rebuild the file's tail.
            out.setLength(layout.offset);
            out.seek(layout.offset);
            out.write(local.array());
            out.write(content);
            out.write(centralDirectory);
            out.write(central.array());
            out.write(end.array());
        }
    }

    private static ByteBuffer read(RandomAccessFile file, long position, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(position);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Position and size of the central directory, and the end records behind it. Everything before
     * the central directory is the signed content.
     */
    public static class Layout {
        private final long offset;
        private final long size;
        private final ByteBuffer end;

        Layout(long offset, long size, ByteBuffer end) {
            this.offset = offset;
            this.size = size;
            this.end = end;
        }

        public long getOffset() {
            return offset;
        }
    }
}
