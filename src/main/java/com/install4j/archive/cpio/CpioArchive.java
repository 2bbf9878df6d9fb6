/*
 * Collects entries in the base builder; finish then streams each one as a cpio header, its
 * NUL-terminated name and its data, and ends with the TRAILER!!! record. The position counter
 * drives the 4-byte padding in newc mode, and the inode counter runs across all entries written by
 * this instance. Any entry that is not a SymlinkArchiveEntry must be an ArchiveEntry2, or the
 * casts throw ClassCastException.
 */
package com.install4j.archive.cpio;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveCallbacks;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.SymlinkArchiveEntry;
import com.install4j.launcher.Logger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the entries as a cpio archive in the "newc" format (magic 070701), as RPM payloads use.
 * Owner is root, inodes count from 1. finish writes the trailer but leaves the stream open.
 */
public class CpioArchive extends ArchiveBuilder {
    public static final int S_IFDIR = 0040000;
    public static final int S_IFREG = 0100000;
    public static final int S_IFLNK = 0120000;

    private final OutputStream out;
    private final boolean odc;
    /**
     * Counts every byte written here; padding aligns relative to this count, which matches the
     * stream only if the stream started on a 4-byte boundary.
     */
    private long position;
    /**
     * Incremented before each entry, so the first entry gets inode 1; the trailer is written with
     * inode 0.
     */
    private int inode;

    public CpioArchive(OutputStream out, ProgressRange progressRange, ArchiveCallbacks.Monitor monitor, Logger logger) {
        this(out, progressRange, monitor, logger, false);
    }

    /**
     * With odc set, headers are written in the portable "odc" format (magic 070707) that macOS
     * package payloads use; it has no padding.
     */
    public CpioArchive(OutputStream out, ProgressRange progressRange, ArchiveCallbacks.Monitor monitor, Logger logger, boolean odc) {
        super(progressRange, monitor, logger, false);
        this.out = out;
        this.odc = odc;
    }

    @Override
    public void finish() throws IOException, InterruptedException {
        for (ArchiveEntry entry : getEntries()) {
            writeEntry(entry);
        }
        // Mode 0 gives the trailer nlink 1 and size 0, so no data follows it.
        writeHeader("TRAILER!!!", 0, 0, 0, 0);
        out.flush();
    }

    private void writeEntry(ArchiveEntry entry) throws IOException, InterruptedException {
        inode++;
        if (entry instanceof SymlinkArchiveEntry) {
            byte[] target = ((SymlinkArchiveEntry) entry).getLinkTarget().getBytes(StandardCharsets.UTF_8);
            // The entry's own mode is ignored for links; the data is the UTF-8 link target and the
            // size is its byte count.
            writeHeader(entry.getName(), inode, S_IFLNK | 0777, target.length, getFileTime(null));
            write(target, target.length);
            pad();
        } else if (((ArchiveEntry2) entry).isDirectory()) {
            writeHeader(entry.getName(), inode, S_IFDIR | entry.getMode(), 0, getFileTime(((ArchiveEntry2) entry).getFile()));
        } else {
            ArchiveEntry2 fileEntry = (ArchiveEntry2) entry;
            long size = fileEntry.getFile().length();
            writeHeader(entry.getName(), inode, S_IFREG | entry.getMode(), size, getFileTime(fileEntry.getFile()));
            // The header size comes from the file length taken before reading, and the loop copies
            // exactly that many bytes.
            try (InputStream in = wrapInputStream(new BufferedInputStream(new FileInputStream(fileEntry.getFile())))) {
                byte[] buffer = new byte[16384];
                long remaining = size;
                while (remaining > 0) {
                    int read = in.read(buffer, 0, (int) Math.min(remaining, buffer.length));
                    write(buffer, read);
                    remaining -= read;
                    addProgress(read);
                }
            }
            pad();
        }
    }

    private void writeHeader(String name, int inode, int mode, long size, long time) throws IOException {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        if (odc) {
            // The odc fields are octal: dev, inode, mode, uid, gid, nlink (2 for directories),
            // rdev, an 11-digit mtime in seconds, the name size including the NUL, and an 11-digit
            // size.
            String header = String.format("070707%06o%06o%06o%06o%06o%06o%06o%011o%06o%011o", 0, inode, mode, 0, 0, (mode & 0170000) == S_IFDIR ? 2 : 1, 0, time / 1000, nameBytes.length + 1, size);
            write(header.getBytes(StandardCharsets.US_ASCII), header.length());
            write(nameBytes, nameBytes.length);
            write(new byte[1], 1);
            return;
        }
        // The magic plus thirteen 8-digit hex fields makes a 110-byte header.
        StringBuilder header = new StringBuilder("070701");
        // inode, mode, uid, gid, nlink, mtime, filesize, devmajor, devminor, rdevmajor, rdevminor, namesize, check
        long[] fields = {inode, mode, 0, 0, (mode & 0170000) == S_IFDIR ? 2 : 1, time / 1000, size, 0, 0, 0, 0, nameBytes.length + 1, 0};
        for (long field : fields) {
            header.append(String.format("%08x", field));
        }
        byte[] headerBytes = header.toString().getBytes(StandardCharsets.US_ASCII);
        write(headerBytes, headerBytes.length);
        write(nameBytes, nameBytes.length);
        write(new byte[1], 1);
        // E.g. a 110-byte header plus "/opt" and its NUL is 115 bytes, which gets 1 padding byte
        // to reach 116 when position began at 0.
        pad();
    }

    private void write(byte[] bytes, int length) throws IOException {
        out.write(bytes, 0, length);
        position += length;
    }

    /**
     * Headers, names and data each end on a 4-byte boundary.
     */
    private void pad() throws IOException {
        // The outer % 4 turns an already aligned position into 0 padding instead of 4.
        int padding = odc ? 0 : (int) ((4 - position % 4) % 4);
        write(new byte[padding], padding);
    }
}
