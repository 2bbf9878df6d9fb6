/*
 * Builds an RPM package by writing the stored entries twice as a cpio stream into a temporary
 * file. The first pass is uncompressed and only measures the size; the second pass puts the
 * RpmHeader first and a gzip-compressed payload after it. The header is first written before the
 * payload digest is known, then rewritten in place once it is. Header SHA-1 and SHA-256 and an MD5
 * over header plus payload are taken from that file. finish then writes the lead, a signature
 * built from those digests and sizes, and the temp file to the output stream. The setters only
 * forward metadata to the RpmHeader, so they must run before finish consumes it.
 */
package com.install4j.a.rpm;

import com.welneria.internal.io.CountingOutputStream;
import com.welneria.internal.io.DigestingOutputStream;
import com.welneria.internal.io.IoUtil;
import com.welneria.internal.util.ProgressRange;
import com.exe4j.runtime.util.NullOutputStream;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveCallbacks;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.DebPackageBuilder;
import com.install4j.archive.SymlinkArchiveEntry;
import com.install4j.archive.cpio.CpioArchive;
import com.install4j.launcher.ConsoleFormatter;
import com.install4j.launcher.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

public class RpmArchive extends ArchiveBuilder implements DebPackageBuilder {

    /**
     * Wraps the caller's stream; everything finish emits goes here, and finish closes it whether
     * it succeeds or fails.
     */
    private DataOutputStream output;
    private String leadName;
    /**
     * Holds all metadata set through this class; finish prepares it once and serializes it twice.
     */
    private RpmHeader archive;
    private final boolean useConfigFiles;

    public static final String OS_NAME = "linux";
    public static final String ARCH_NAME = "i386";

    public RpmArchive(String packageName, String version, String rpmRelease, String osName, String arch, String leadName, OutputStream output, boolean useConfigFiles, boolean sha256, ArchiveCallbacks.Monitor absoluteSymlinkResolver, Logger logger, ProgressRange progressRange) throws IOException {
        super(progressRange, absoluteSymlinkResolver, logger, false);
        this.useConfigFiles = useConfigFiles;
        this.leadName = leadName;
        this.output = new DataOutputStream(new BufferedOutputStream(output));
        // Blank or whitespace-only values fall back to the defaults, e.g. an arch of "  " trims to
        // "" and becomes "i386".
        if (osName == null || osName.trim().isEmpty())
            osName = OS_NAME;
        if (arch == null || arch.trim().isEmpty())
            arch = ARCH_NAME;
        archive = new RpmHeader(packageName, version, rpmRelease, osName, arch, sha256);
    }

    public void setSummary(String summary) {
        this.archive.setSummary(summary);
    }

    public void setDescription(String description) {
        this.archive.setDescription(description);
    }

    @Override
    public void setLicense(String license) {
        this.archive.setLicense(license);
    }

    @Override
    public void setOsVersion(String osVersion) {
        this.archive.setOsVersion(osVersion);
    }

    @Override
    public void setDistributions(String distributions) {
        this.archive.setDistributions(distributions);
    }

    @Override
    public void setPackageType(String packageType) {
        this.archive.setPackageType(packageType);
    }

    public void setVendor(String vendor) {
        this.archive.setVendor(vendor);
    }

    public void setRelease(String release) {
        this.archive.setRelease(release);
    }

    public void setIcon(String icon) {
        this.archive.setIcon(icon);
    }

    public void addFiles(String[] files) {
        this.archive.addFiles(files);
    }

    public void addDirectories(String[] directories) {
        this.archive.addDirectories(directories);
    }

    public void setPrefix(String prefix) {
        this.archive.setPrefix(prefix);
    }

    @Override
    public void setPreInstallScript(String preInstall) {
        this.archive.setPreInstall(preInstall);
    }

    @Override
    public void setPostInstallScript(String postInstall) {
        this.archive.setPostInstall(postInstall);
    }

    @Override
    public void setPreUninstallScript(String preUninstall) {
        this.archive.setPreUninstall(preUninstall);
    }

    @Override
    public void setPostUninstallScript(String postUninstall) {
        this.archive.setPostUninstall(postUninstall);
    }

    public void setUrl(String url) {
        this.archive.setUrl(url);
    }

    public void addDependencies(String[] dependencies) {
        this.archive.addDependencies(dependencies);
    }

    public void addReplacedPackages(String[] replacedPackages) {
        this.archive.addReplacedPackages(replacedPackages);
    }

    @Override
    public boolean addEntry(ArchiveEntry newEntry) throws IOException, InterruptedException {
        // Each entry gets prepareForRpm before the base class stores it, so every stored entry has
        // been adjusted for RPM.
        newEntry.prepareForRpm();
        return super.addEntry(newEntry);
    }

    /**
     * Streams every stored entry into a new cpio archive on cpioOutput and finishes it. finish
     * calls this once per pass, so the uncompressed size measured in the first pass describes the
     * cpio data compressed in the second.
     */
    private void writeEntries(OutputStream cpioOutput, boolean compressing, ProgressRange compressionProgressRange) throws IOException, InterruptedException {
        ArchiveBuilder archiveBuilder = new CpioArchive(cpioOutput, compressionProgressRange, monitor, logger);
        archiveBuilder.setModificationTime(getModificationTime());
        archiveBuilder.setBuildDirectory(getBuildDirectory());

        for (ArchiveEntry archiveEntry : this.getEntries()) {
            // The leading "." goes on a copy because getEntries() is walked again in the second
            // pass; "/usr/bin/tool" is archived as "./usr/bin/tool".
            ArchiveEntry debEntry = archiveEntry.copy();
            debEntry.setName("." + debEntry.getName());
            String logMessage;
            if (debEntry instanceof SymlinkArchiveEntry) {
                logMessage = "adding symlink ";
            } else {
                // compressing only changes the log wording; both passes use the same cpio writer.
                logMessage = compressing ? "compressing " : "adding ";
            }
            logger.verbose(logMessage + ConsoleFormatter.highlight(debEntry.toString()));
            archiveBuilder.addEntry(debEntry);
        }

        archiveBuilder.finish();
    }

    @Override
    public void finish() throws IOException, InterruptedException {
        // Lets the base class complete before the entry list is read for the two passes.
        super.finish();
        logger.verbose("Preparing archive:");

        logger.setStatus("  ");
        // Holds first the uncompressed cpio data, later the header plus compressed payload; the
        // outer finally deletes it.
        File tmpFile = File.createTempFile("i4j", ".tmp");
        long uncompressedSize;
        try {
            try (CountingOutputStream countingOutputStream = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile)))) {
                // First pass, progress 0 to 0.3: the cpio bytes are only counted. Reopening the
                // file below truncates them away.
                writeEntries(countingOutputStream, false, new ProgressRange(0, 0.3f, progress));
                uncompressedSize = countingOutputStream.getCount();
            } finally {
                logger.end();
            }

            logger.verbose("Archive has " + this.getEntries().size() + " entries");
            logger.verbose("Uncompressed archive size is " + uncompressedSize + " bytes");

            // Must run before the first archive.write, which serializes what prepare built.
            archive.prepare(this, useConfigFiles);

            logger.verbose("Compressing archive:");
            logger.setStatus("  ");
            byte[] headerSha256, headerSha1, payloadMd5;
            try {
                try (OutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(tmpFile))) {

                    // This first header is a placeholder because the payload digest is not set
                    // yet; the payload is appended right after it.
                    archive.write(fileOutputStream);
                    // The digest sits beneath the gzip stream, so SHA-256 is taken over the
                    // compressed bytes as they are stored in the file.
                    DigestingOutputStream digestOutputStream = new DigestingOutputStream(fileOutputStream, MessageDigest.getInstance("SHA-256"));
                    GZIPOutputStream gzipOutputStream = new GZIPOutputStream(digestOutputStream);

                    writeEntries(gzipOutputStream, true, new ProgressRange(0.3f, 0.9f, progress));
                    // finish, not close, writes the gzip trailer without closing the file stream
                    // the try block owns; the digest is read afterwards, so it includes the
                    // trailer.
                    gzipOutputStream.finish();

                    archive.setPayloadDigest(digestOutputStream.getDigest());
                } finally {
                    logger.end();
                }

                MessageDigest headerSha1MessageDigest = MessageDigest.getInstance("SHA-1");
                MessageDigest headerMessageDigest = MessageDigest.getInstance("SHA-256");
                // The RandomAccessFile descriptor starts at offset 0 and is not truncated. This
                // overwrites the placeholder header with one that carries the payload digest and
                // leaves the payload in place, which holds only if both header writes have the
                // same length. Every header byte also feeds the SHA-1 and SHA-256 digests.
                try (OutputStream digestOutputStream = new DigestingOutputStream(new DigestingOutputStream(new FileOutputStream(new RandomAccessFile(tmpFile, "rw").getFD()), headerSha1MessageDigest), headerMessageDigest)) {
                    archive.write(digestOutputStream);
                } // now we have the complete header plus sha checksums

                headerSha1 = headerSha1MessageDigest.digest();
                headerSha256 = headerMessageDigest.digest();

                // MD5 over header and payload
                logger.verbose("Updating digests");
                // Reads the whole temp file, header then payload, through an MD5 digest into a
                // stream that discards the bytes.
                try (InputStream inputStream = new BufferedInputStream(new FileInputStream(tmpFile))) {
                    DigestingOutputStream payloadDigestOutputStream = new DigestingOutputStream(new NullOutputStream(), MessageDigest.getInstance("MD5"));
                    IoUtil.copy(inputStream, payloadDigestOutputStream);
                    payloadMd5 = payloadDigestOutputStream.getDigest();
                }
            } catch (NoSuchAlgorithmException e) {
                // Rethrown unchecked, since all three algorithm names used here are standard.
                throw new RuntimeException(e);
            }

            logger.verbose("Writing RPM lead");
            // Output order is lead, signature, then the header and payload from the temp file, the
            // layout of an RPM file.
            RpmLead lead = new RpmLead(leadName);
            lead.write(output);

            logger.verbose("Writing RPM signature");
            // Sizes are the temp file length (header plus compressed payload) and the uncompressed
            // cpio size from the first pass, both narrowed to int.
            RpmSignature signaturesHeader = new RpmSignature((int) tmpFile.length(), (int) uncompressedSize, payloadMd5, headerSha1, headerSha256);
            signaturesHeader.write(output);

            logger.verbose("Writing archive");
            // The last progress slice, 0.9 to 1, covers the copy.
            ProgressRange archiveCopyProgressRange = new ProgressRange(0.9f, 1f, progress);
            try (InputStream inputStream = new BufferedInputStream(new FileInputStream(tmpFile))) {
                long totalRead = 0;
                long totalToRead = tmpFile.length();
                byte[] buffer = new byte[16384];
                // Loops until the file's length has been copied. Progress is 0.9 plus a tenth of
                // the fraction read, e.g. 16384 of 40000 bytes gives about 0.941.
                while (totalRead < totalToRead) {
                    int read = inputStream.read(buffer);
                    output.write(buffer, 0, read);
                    totalRead += read;
                    logger.updateProgress(null, archiveCopyProgressRange.scale((float) totalRead / (float) totalToRead));
                    // Cancellation is checked after each chunk; the InterruptedException still
                    // runs the finally, which deletes the temp file and closes output.
                    if (monitor != null && monitor.isCanceled())
                        throw new InterruptedException();
                }
            }
        } finally {
            // Runs on success and on failure alike.
            tmpFile.delete();
            this.output.close();
        }
    }
}
