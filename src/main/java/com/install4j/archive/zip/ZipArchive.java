/*
 * Writes a ZIP archive with commons-compress from regular file entries: addEntry accepts only
 * ArchiveEntry2, and finish writes each stored entry whose file exists, then closes the zip
 * stream. The file-based constructors take a method and level and can turn on an MD5 per entry,
 * kept by entry name in a map that getDigests returns. Directory names gain a trailing slash,
 * every entry gets mode 0777, and timestamps are shifted by the default zone offset. Query methods
 * report counts, sizes and names from the stored entries.
 */
package com.install4j.archive.zip;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveCallbacks;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.launcher.ConsoleFormatter;
import com.install4j.launcher.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class ZipArchive extends ArchiveBuilder {

    private ZipArchiveOutputStream zipOutput;
    private static final int BUFFER_SIZE = 16384;
    /**
     * Maps an entry name to the hex MD5 of its data, or "" for directories and fileless entries;
     * it is filled only when digest is set.
     */
    private Map<String, String> digests = new HashMap<>();

    public ZipArchive(File file, int compressionMethod, int compressionLevel, ArchiveCallbacks.Monitor absoluteSymlinkResolver, Logger logger, ProgressRange progressRange) throws IOException {
        this(file, compressionMethod, compressionLevel, absoluteSymlinkResolver, logger, progressRange, false);
    }

    /**
     * md5 true sets the inherited digest; a missing MD5 provider surfaces as IOException. Without
     * it no digests are recorded.
     */
    public ZipArchive(File file, int compressionMethod, int compressionLevel, ArchiveCallbacks.Monitor absoluteSymlinkResolver, Logger logger, ProgressRange progressRange, boolean md5) throws IOException {
        super(progressRange, absoluteSymlinkResolver, logger, false);
        if (md5) {
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
        zipOutput = new ZipArchiveOutputStream(file);
        zipOutput.setMethod(compressionMethod);
        zipOutput.setLevel(compressionLevel);
        zipOutput.setEncoding("UTF-8");
    }

    /**
     * Stream-based variant: always DEFLATED, and this constructor does not set digest.
     */
    public ZipArchive(OutputStream outputStream, int compressionLevel, ArchiveCallbacks.Monitor absoluteSymlinkResolver, Logger logger, ProgressRange progressRange) throws IOException {
        super(progressRange, absoluteSymlinkResolver, logger, false);
        zipOutput = new ZipArchiveOutputStream(outputStream);
        zipOutput.setMethod(ZipArchiveOutputStream.DEFLATED);
        zipOutput.setLevel(compressionLevel);
        zipOutput.setEncoding("UTF-8");
    }

    /**
     * Directories and null files get an empty digest and no data. Other files are copied for
     * exactly their length measured now, in chunks of up to BUFFER_SIZE, and then their digest is
     * recorded.
     */
    private void writeFile(ArchiveEntry2 entry, OutputStream zipOutput) throws IOException, InterruptedException {
        if (entry.getFile() == null || entry.getFile().isDirectory()) {
            if (digest != null)
                digests.put(entry.getName(), "");
            return;
        }

        try (InputStream in = wrapInputStream(new BufferedInputStream(new FileInputStream(entry.getFile())))) {
            long bytesToWrite = entry.getFile().length();
            byte[] buffer = new byte[BUFFER_SIZE];

            while (bytesToWrite > 0) {
                int bytesRead = in.read(buffer, 0, (int) Math.min(bytesToWrite, buffer.length));
                zipOutput.write(buffer, 0, bytesRead);
                bytesToWrite -= bytesRead;
                addProgress(bytesRead);
            }
        }
        recordDigest(entry);
    }

    @Override
    protected void recordDigest(ArchiveEntry2 entry) {
        if (digest != null) {
            // digest() returns and resets the MessageDigest, so each entry's hex value covers only
            // the bytes fed since the previous call.
            digests.put(entry.getName(), toHex(digest.digest()));
        }
    }

    /**
     * Returns the live map, which is complete only after finish.
     */
    public Map<String, String> getDigests() {
        return digests;
    }

    @Override
    public boolean addEntry(ArchiveEntry newEntry) throws IOException, InterruptedException {
        // Rejecting other entry types here keeps the ArchiveEntry2 casts in this class from
        // failing.
        if (!(newEntry instanceof ArchiveEntry2))
            throw new IllegalArgumentException("only regular entries allowed.");
        return super.addEntry(newEntry);
    }

    private void writeEntry(ArchiveEntry entry) throws IOException, InterruptedException {
        try {
            ArchiveEntry2 entry2 = (ArchiveEntry2) entry;
            verbose("Writing " + ConsoleFormatter.highlight(entry.toString()));
            File file = entry2.getFile();
            // An entry whose file is missing at write time is skipped entirely: no zip entry and
            // no digest.
            if (file != null && file.exists()) {
                zipOutput.putArchiveEntry(createZipEntry(entry2));
                writeFile(entry2, zipOutput);
                zipOutput.closeArchiveEntry();
            }
        } catch (IOException e) {
            // Prints the trace and rethrows the same exception, so callers still see the failure.
            e.printStackTrace();
            throw e;
        }
    }

    private ZipArchiveEntry createZipEntry(ArchiveEntry2 entry) {
        File file = entry.getFile();
        String path = entry.getName();
        // e.g. a directory named "lib" becomes "lib/", which marks it as a directory in ZIP.
        if (file.isDirectory() && !path.endsWith("/"))
            path += "/";

        ZipArchiveEntry zipEntry = new ZipArchiveEntry(path);

        long time = getFileTime(file);
        // Shift the time by the default time zone's offset
        zipEntry.setTime(time - TimeZone.getDefault().getOffset(time));
        zipEntry.setUnixMode(0777);
        if (file.isDirectory()) {
            // Directories are STORED with size and CRC 0 set up front, since a STORED entry needs
            // both before its data.
            zipEntry.setMethod(ZipArchiveOutputStream.STORED);
            zipEntry.setSize(0);
            zipEntry.setCrc(0);
        }
        return zipEntry;
    }

    @Override
    public void finish() throws IOException, InterruptedException {
        // try-with-resources closes the zip stream, which writes the central directory, even when
        // an entry fails.
        try (ZipArchiveOutputStream zipArchiveOutputStream = this.zipOutput) {
            for (ArchiveEntry entry : this.getEntries()) {
                writeEntry(entry);
            }
        }
    }

    @Override
    public void setCompressionLevel(int compressionLevel) {
        // Entries are written only in finish, so a level set before finish applies to all of them.
        zipOutput.setLevel(compressionLevel);
    }

    public int getEntryCount() {
        return this.getEntries().size();
    }

    /**
     * Sums the current lengths of entries that are regular files, so directories add 0. The cast
     * holds because addEntry accepts only ArchiveEntry2.
     */
    public long getTotalFileSize() {
        long total = 0;
        for (ArchiveEntry entry : this.getEntries()) {
            File file = ((ArchiveEntry2) entry).getFile();
            if (file.isFile())
                total += file.length();
        }
        return total;
    }

    /**
     * Comma-separated file names of entries whose file exists at call time. A reproducible build
     * names the files that it wrote by their entries, not by their temporary names.
     */
    public String getFileNames() {
        StringBuilder result = new StringBuilder();
        Iterator<ArchiveEntry> iterator = this.getEntries().iterator();
        while (iterator.hasNext()) {
            ArchiveEntry2 entry2 = (ArchiveEntry2) iterator.next();
            File file = entry2.getFile();
            if (file != null && file.exists()) {
                result.append(isBuildFile(file) ? entry2.getName() : entry2.getFileName());
                if (iterator.hasNext())
                    result.append(",");
            }
        }
        return result.toString();
    }

    /**
     * Sets the file at a fixed path to 5,000,000,000 bytes, beyond 4 GiB, without writing any
     * data.
     */
    public static void createLargeFile(String[] args) throws IOException {
        String file = "c:\\users\\someone\\large.dat";
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.setLength(5000000000L);
        raf.close();
    }

}
