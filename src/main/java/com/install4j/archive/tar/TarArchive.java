/*
 * Writes a tar stream with commons-compress: addEntry prepares each entry for tar and stores it,
 * and finish writes all stored entries in order, then closes the tar stream. Regular entries carry
 * their file's bytes, symlink entries carry only a link target, and any other type fails in
 * finish. Each header gets a cleared owner, the entry's mode, and only a modification time
 * truncated to whole seconds.
 */
package com.install4j.archive.tar;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveCallbacks;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.SymlinkArchiveEntry;
import com.install4j.launcher.ConsoleFormatter;
import com.install4j.launcher.Logger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;

public class TarArchive extends ArchiveBuilder {

    private TarArchiveOutputStream tarOutput;

    public TarArchive(OutputStream fileOutputStream, ProgressRange progressRange, ArchiveCallbacks.Monitor absoluteSymlinkResolver, Logger logger, boolean longFormatGnu) {
        // longFormatGnu true makes over-large numeric header fields an error (BIGNUMBER_ERROR);
        // false stores them as POSIX extended headers. This constructor never strips leading
        // slashes.
        this(fileOutputStream, progressRange, absoluteSymlinkResolver, logger, false, longFormatGnu ? TarArchiveOutputStream.BIGNUMBER_ERROR : TarArchiveOutputStream.BIGNUMBER_POSIX);
    }

    public TarArchive(OutputStream fileOutputStream, ProgressRange progressRange, ArchiveCallbacks.Monitor absoluteSymlinkResolver, Logger logger, boolean stripLeadingSlash, int bigNumberMode) {
        super(progressRange, absoluteSymlinkResolver, logger, stripLeadingSlash);
        tarOutput = new TarArchiveOutputStream(fileOutputStream, "UTF-8");
        // Names longer than the classic tar name field are written as GNU long-name records.
        tarOutput.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
        tarOutput.setBigNumberMode(bigNumberMode);
    }

    @Override
    public boolean addEntry(ArchiveEntry newEntry) throws IOException, InterruptedException {
        newEntry.prepareForTar();
        return super.addEntry(newEntry);
    }

    /**
     * Entries without a file, or backed by a directory, write no data and record no digest. Other
     * files are copied for exactly the length measured when writing begins, in chunks of up to
     * 16384 bytes, with progress per chunk; e.g. 40000 bytes arrive as 16384, 16384 and 7232 when
     * each read fills its request.
     */
    private void writeFileData(ArchiveEntry2 entry) throws IOException, InterruptedException {
        if (entry.getFile() == null || entry.getFile().isDirectory())
            return;
        InputStream in = wrapInputStream(new BufferedInputStream(new FileInputStream(entry.getFile())));
        long bytesToWrite = entry.getFile().length();
        byte[] buffer = new byte[16384];

        while (bytesToWrite > 0) {
            // The cap keeps reads within the size the tar header took from the file.
            int bytesRead = in.read(buffer, 0, (int) Math.min(bytesToWrite, buffer.length));
            tarOutput.write(buffer, 0, bytesRead);
            bytesToWrite -= bytesRead;
            addProgress(bytesRead);
        }
        in.close();
        recordDigest(entry);
    }

    private void writeEntry(ArchiveEntry entry) throws IOException, InterruptedException {
        if (entry instanceof ArchiveEntry2) {
            ArchiveEntry2 entry2 = (ArchiveEntry2) entry;
            verbose("Writing " + ConsoleFormatter.highlight(entry.toString()));
            // Built from the file so size and type come from it; the name is then replaced by the
            // entry's archive name.
            TarArchiveEntry tarEntry = new TarArchiveEntry(entry2.getFile());
            tarEntry.setName(entry2.getName());
            prepareEntry(entry2, tarEntry);
            tarOutput.putArchiveEntry(tarEntry);
            writeFileData(entry2);
            // Closing the entry pads its data to the tar record boundary.
            tarOutput.closeArchiveEntry();
        } else if (entry instanceof SymlinkArchiveEntry) {
            SymlinkArchiveEntry entry2 = (SymlinkArchiveEntry) entry;
            verbose("Writing symlink " + ConsoleFormatter.highlight(entry.toString()));
            // Symlinks get no file data; only the link target goes into the header.
            TarArchiveEntry tarEntry = new TarArchiveEntry(entry2.getName(), TarConstants.LF_SYMLINK);
            tarEntry.setLinkName(entry2.getLinkTarget());
            prepareEntry(entry2, tarEntry);
            tarOutput.putArchiveEntry(tarEntry);
            tarOutput.closeArchiveEntry();
        } else {
            // Reached during finish, not addEntry, so an unsupported entry aborts the archive
            // after earlier entries were already written.
            throw new UnsupportedOperationException("only regular and symlink entries allowed.");
        }
    }

    private void prepareEntry(ArchiveEntry fileEntry, TarArchiveEntry tarEntry) {
        // Owner names and ids are blanked, so the archive does not carry the building user's
        // identity.
        clearOwner(tarEntry);
        tarEntry.setMode(fileEntry.getMode());
        // Drop all timestamps except the modification time
        tarEntry.setLastAccessTime(null);
        tarEntry.setCreationTime(null);
        tarEntry.setStatusChangeTime(null);
        // Only ArchiveEntry2 passes a file to getFileTime; symlinks pass null.
        tarEntry.setModTime(getFileTime(fileEntry instanceof ArchiveEntry2 entry2 ? entry2.getFile() : null));
        // Truncate the modification time to whole seconds
        FileTime lastModifiedTime = tarEntry.getLastModifiedTime();
        // Drops the fraction, e.g. 12.7 s after the epoch is stored as 12 s.
        if (lastModifiedTime != null)
            tarEntry.setLastModifiedTime(FileTime.from(lastModifiedTime.toInstant().getEpochSecond(), TimeUnit.SECONDS));
    }

    public static void clearOwner(TarArchiveEntry tarEntry) {
        tarEntry.setUserName("");
        tarEntry.setUserId(0);
        tarEntry.setGroupName("");
        tarEntry.setGroupId(0);
    }

    @Override
    public void finish() throws IOException, InterruptedException {
        // Stored entries are written in order only here, so nothing reaches the stream before
        // finish.
        for (ArchiveEntry entry : this.getEntries()) {
            writeEntry(entry);
        }
        tarOutput.close();
    }

}
