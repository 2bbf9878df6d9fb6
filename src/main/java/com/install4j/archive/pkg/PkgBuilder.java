/*
 * Builds a product package in finish. The collected entries stream through a cpio writer into a
 * gzipped temp file. The cpio's own entry list, with names now "./...", feeds the BOM, and its
 * size and file byte total go into the two XML documents. XarWriter gathers Distribution and a
 * component directory holding Bom, PackageInfo and Payload, then writes the header, the compressed
 * table of contents and the heap to out. BomWriter takes this builder as its source of file times,
 * and XarWriter reads its creation time from the builder's getFileTime. The temp payload is
 * deleted even when writing fails.
 */
package com.install4j.archive.pkg;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveCallbacks;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.cpio.CpioArchive;
import com.install4j.codesign.CodeSigner2;
import com.install4j.launcher.Logger;
import com.install4j.security.DigestType;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Writes the entries as a macOS installer package: a xar product archive with a Distribution file
 * and one component package (Bom, PackageInfo and a gzipped odc cpio Payload) installed to
 * /Applications. With a signer, the table of contents is signed.
 */
public class PkgBuilder extends ArchiveBuilder {
    /**
     * Receives the finished xar; finish closes it.
     */
    private final OutputStream out;
    /**
     * Holds the temporary payload file, and also backs the root "." entry, so that entry takes its
     * time from this directory.
     */
    private final File tempDir;
    private final String title;
    private final String applicationId;
    private final String identifier;
    private final String minSystemVersion;
    /**
     * May be null, in which case no signature is written.
     */
    private final CodeSigner2 signer;
    private final DigestType digestType;

    public PkgBuilder(OutputStream out, File tempDir, String title, String applicationId, String identifier, String minSystemVersion,
                      CodeSigner2 signer, DigestType digestType, ProgressRange progressRange, ArchiveCallbacks.Monitor monitor, Logger logger) {
        super(progressRange, monitor, logger, true);
        this.out = out;
        this.tempDir = tempDir;
        this.title = title;
        this.applicationId = applicationId;
        this.identifier = identifier;
        this.minSystemVersion = minSystemVersion;
        this.signer = signer;
        this.digestType = digestType;
    }

    @Override
    public void finish() throws IOException, InterruptedException {
        // The payload goes to disk first and is read back whole only after the gzip stream is
        // closed, because XarWriter needs the complete bytes for its length and digest.
        File payload = File.createTempFile("Payload", ".cpio.gz", tempDir);
        try {
            List<ArchiveEntry> entries = new ArrayList<>();
            long installBytes = 0;
            try (GZIPOutputStream payloadOut = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(payload)))) {
                CpioArchive cpio = new CpioArchive(payloadOut, progress, monitor, logger, true);
                cpio.setModificationTime(getModificationTime());
                cpio.setBuildDirectory(getBuildDirectory());
                // The root directory entry comes first, so every "./name" entry finds "." as its
                // parent when the BOM is built.
                cpio.addEntry(new ArchiveEntry2(".", 0755, tempDir));
                for (ArchiveEntry entry : getEntries()) {
                    ArchiveEntry copy = entry.copy();
                    // The copy is renamed so that the builder's own entries keep their names.
                    copy.setName("./" + entry.getName());
                    cpio.addEntry(copy);
                    // Only regular files count toward installBytes; directories and symlinks add
                    // nothing.
                    if (entry instanceof ArchiveEntry2 fileEntry && fileEntry.getFile().isFile()) {
                        installBytes += fileEntry.getFile().length();
                    }
                }
                // Taken from the cpio rather than getEntries, so the list includes "." and the
                // renamed copies, in payload order.
                entries.addAll(cpio.getEntries());
                cpio.finish();
            }
            String component = applicationId + ".pkg";
            // installKBytes rounds up: 1500 bytes give (1500 + 1023) / 1024 = 2.
            byte[] packageInfo = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<pkg-info format-version=\"2\" identifier=\"" + escape(identifier) + "\" install-location=\"/Applications\" auth=\"root\">\n" +
                    "    <payload numberOfFiles=\"" + entries.size() + "\" installKBytes=\"" + (installBytes + 1023) / 1024 + "\"/>\n" +
                    "</pkg-info>\n").getBytes(StandardCharsets.UTF_8);
            byte[] distribution = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<installer-gui-script minSpecVersion=\"1\">\n" +
                    "    <title>" + escape(title) + "</title>\n" +
                    "    <options customize=\"never\" hostArchitectures=\"x86_64,arm64\"/>\n" +
                    "    <allowed-os-versions><os-version min=\"" + escape(minSystemVersion) + "\"/></allowed-os-versions>\n" +
                    "    <choices-outline><line choice=\"default\"/></choices-outline>\n" +
                    "    <choice id=\"default\"><pkg-ref id=\"" + escape(identifier) + "\"/></choice>\n" +
                    "    <pkg-ref id=\"" + escape(identifier) + "\" installKBytes=\"" + (installBytes + 1023) / 1024 + "\">#" + escape(component) + "</pkg-ref>\n" +
                    "</installer-gui-script>\n").getBytes(StandardCharsets.UTF_8);
            // Distribution is added before addDirectory, so it stays at the top level while the
            // three files after it are nested in the component directory.
            new XarWriter(signer, digestType)
                    .addFile("Distribution", distribution)
                    .addDirectory(component)
                    .addFile("Bom", new BomWriter().write(entries, this))
                    .addFile("PackageInfo", packageInfo)
                    .addFile("Payload", Files.readAllBytes(payload.toPath()))
                    .write(out);
            out.close();
        } finally {
            payload.delete();
        }
    }

    /**
     * The ampersand is replaced first; otherwise the & of the entities added afterwards would be
     * escaped again.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A xar archive with a zlib-compressed XML table of contents and checksums of the given digest
     * type. Files added after a directory go into it; the archive holds at most one directory.
     */
    class XarWriter {
        private final CodeSigner2 signer;
        private final DigestType digestType;
        /**
         * Table-of-contents elements built so far, with a %d placeholder for each file's heap
         * offset; write fills these in.
         */
        private final StringBuilder files = new StringBuilder();
        /**
         * Filled only in write: the checksum, then the signature, then the file data.
         */
        private final ByteArrayOutputStream heap = new ByteArrayOutputStream();
        /**
         * File data in the same order as their placeholders in files.
         */
        private final List<byte[]> contents = new ArrayList<>();
        /**
         * Last xar file id handed out; ids start at 1.
         */
        private int id;
        /**
         * Set by addDirectory, which leaves the directory's element open; write closes it, so
         * every file added afterwards nests inside it.
         */
        private boolean inDirectory;

        XarWriter(CodeSigner2 signer, DigestType digestType) {
            this.signer = signer;
            this.digestType = digestType;
        }

        XarWriter addDirectory(String name) {
            files.append("<file id=\"").append(++id).append("\"><name>").append(escape(name)).append("</name><type>directory</type>");
            inDirectory = true;
            return this;
        }

        /**
         * The same digest serves as both the extracted and the archived checksum, because the data
         * is stored with octet-stream encoding, unchanged.
         */
        XarWriter addFile(String name, byte[] data) {
            String checksum = HexFormat.of().formatHex(digestType.digest(data));
            files.append("<file id=\"").append(++id).append("\"><name>").append(escape(name)).append("</name><type>file</type>")
                    .append("<data><length>").append(data.length).append("</length><offset>%d</offset><size>").append(data.length).append("</size>")
                    .append("<encoding style=\"application/octet-stream\"/>")
                    .append("<extracted-checksum style=\"").append(digestType.getName()).append("\">").append(checksum).append("</extracted-checksum>")
                    .append("<archived-checksum style=\"").append(digestType.getName()).append("\">").append(checksum).append("</archived-checksum></data></file>");
            contents.add(data);
            return this;
        }

        /**
         * The heap layout is fixed before anything is written: the table-of-contents checksum at
         * offset 0, then the signature when signing, then each file in order. The table must
         * record all these offsets and sizes, yet its own checksum covers the compressed table, so
         * the sizes are worked out first and the bytes are written last.
         */
        void write(OutputStream out) throws IOException {
            StringBuilder toc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xar><toc>");
            // The builder's time for a null file, cut to whole seconds and written in ISO-8601
            // form.
            toc.append("<creation-time>").append(Instant.ofEpochMilli(getFileTime(null)).truncatedTo(ChronoUnit.SECONDS)).append("</creation-time>");
            toc.append("<checksum style=\"").append(digestType.getName()).append("\"><offset>0</offset><size>").append(digestType.getDigestSize()).append("</size></checksum>");
            int offset = digestType.getDigestSize();
            List<X509Certificate> certificates = signer != null ? signer.getCertificates() : List.of();
            // The real digest does not exist yet, so a zero-filled digest of the right length is
            // signed only to learn the signature size that the table must announce.
            int signatureSize = signer != null ? signer.signDigest(digestType, new byte[digestType.getDigestSize()]).length : 0;
            if (signer != null) {
                toc.append("<signature style=\"RSA\"><offset>").append(offset).append("</offset><size>").append(signatureSize).append("</size>")
                        .append("<KeyInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><X509Data>");
                for (X509Certificate certificate : certificates) {
                    try {
                        toc.append("<X509Certificate>").append(Base64.getEncoder().encodeToString(certificate.getEncoded())).append("</X509Certificate>");
                    } catch (CertificateEncodingException e) {
                        throw new IOException(e);
                    }
                }
                toc.append("</X509Data></KeyInfo></signature>");
                offset += signatureSize;
            }
            List<Object> offsets = new ArrayList<>();
            for (byte[] data : contents) {
                // The offsets are boxed as Object so they can be passed to String.format as
                // arguments.
                offsets.add(offset);
                offset += data.length;
            }
            // Each %d receives one offset in order; with a 32-byte digest, no signer and files of
            // 100 and 40 bytes, the offsets are 32 and 132.
            toc.append(String.format(files.toString(), offsets.toArray())).append(inDirectory ? "</file>" : "").append("</toc></xar>");

            byte[] tocBytes = toc.toString().getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
                deflater.write(tocBytes);
            }
            // The checksum covers the compressed table, which is the form stored in the archive.
            byte[] tocChecksum = digestType.digest(compressed.toByteArray());
            heap.write(tocChecksum);
            if (signer != null) {
                // Only the checksum is signed, and its signature lands at the offset announced in
                // the table.
                heap.write(signer.signDigest(digestType, tocChecksum));
            }
            for (byte[] data : contents) {
                heap.write(data);
            }

            // Checksum algorithm 1 is SHA-1; others (3) are named in a 36-byte field after the header.
            boolean sha1 = digestType == DigestType.SHA1;
            // The header-size field carries the capacity, so readers skip the algorithm-name field
            // when it is present; the name must fit the 36 bytes after the fixed fields, or put
            // throws BufferOverflowException.
            ByteBuffer header = ByteBuffer.allocate(sha1 ? 28 : 64);
            header.put("xar!".getBytes(StandardCharsets.US_ASCII)).putShort((short)header.capacity()).putShort((short)1)
                    .putLong(compressed.size()).putLong(tocBytes.length).putInt(sha1 ? 1 : 3);
            if (!sha1) {
                header.put(digestType.getName().getBytes(StandardCharsets.US_ASCII));
            }
            out.write(header.array());
            // Order on disk: header, compressed table, then heap.
            compressed.writeTo(out);
            heap.writeTo(out);
        }
    }
}
