/*
 * Streams an MSIX package as a zip whose entries are all stored uncompressed. finish walks the
 * collected entries, and writeFile reads each regular file twice. The first pass computes the CRC
 * and the per-block SHA-256 hashes, which become a File element of the block map; the second
 * copies the bytes into the zip. After all files, the block map and then the content types are
 * written as stored entries too, and the zip stream is closed before the base class finishes.
 */
package com.install4j.archive.formats;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveCallbacks;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.launcher.Logger;
import com.install4j.msix.ContentTypesWriter;
import com.welneria.internal.util.XmlFormats;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.XMLOutputter;

/**
 * Writes an MSIX package: the files as stored zip entries under their percent-encoded part names,
 * then the block map with the SHA-256 hash of every 64 KB block of each file, then the content
 * types. Directories are not written.
 */
public class MsixArchive extends ArchiveBuilder {

    private static final Namespace BLOCK_MAP_NAMESPACE = Namespace.getNamespace("http://schemas.microsoft.com/appx/2010/blockmap");
    private static final String HASH_METHOD = "http://www.w3.org/2001/04/xmlenc#sha256";
    private static final String CATALOG_PART = "AppxMetadata/CodeIntegrity.cat";
    private static final String PART_NAME_CHARACTERS = "-._~/!$&'()+,;=@";
    /**
     * Block map block size; every block but a file's last is exactly this long.
     */
    private static final int BLOCK_SIZE = 65536;
    /**
     * Fixed part of a zip local file header.
     */
    private static final int LOCAL_HEADER_SIZE = 30;

    private final ZipArchiveOutputStream zipOutput;

    public MsixArchive(OutputStream outputStream, ArchiveCallbacks.Monitor monitor, Logger logger, ProgressRange progressRange) {
        super(progressRange, monitor, logger, true);
        zipOutput = new ZipArchiveOutputStream(outputStream);
        zipOutput.setEncoding("UTF-8");
    }

    @Override
    public void finish() throws IOException, InterruptedException {
        // Closing the zip stream here also closes the output stream, before super.finish runs.
        try (ZipArchiveOutputStream out = zipOutput) {
            Element blockMap = new Element("BlockMap", BLOCK_MAP_NAMESPACE);
            blockMap.setAttribute("HashMethod", HASH_METHOD);
            Set<String> extensions = new TreeSet<>();
            List<String> partsWithoutExtension = new ArrayList<>();
            for (ArchiveEntry entry : getEntries()) {
                // Every entry is cast to ArchiveEntry2; only existing regular files are written,
                // so directories and entries without a file are skipped.
                File file = ((ArchiveEntry2)entry).getFile();
                if (file == null || !file.isFile()) {
                    continue;
                }
                String name = entry.getName().replace('\\', '/');
                verbose("Writing " + name);
                blockMap.addContent(writeFile(name, file));
                String fileName = name.substring(name.lastIndexOf('/') + 1);
                // An extension needs a dot after the first character: "App.EXE" adds "exe", while
                // ".config" and "README" are listed by full part name.
                if (fileName.lastIndexOf('.') > 0) {
                    extensions.add(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
                } else {
                    partsWithoutExtension.add("/" + encodePartName(name));
                }
            }
            ByteArrayOutputStream blockMapData = new ByteArrayOutputStream();
            new XMLOutputter(XmlFormats.compactFormat()).output(new Document(blockMap), blockMapData);
            // Written after all files, so it lists every one of them.
            writeStored("AppxBlockMap.xml", blockMapData.toByteArray());

            File contentTypes = File.createTempFile("content_types", ".xml");
            try {
                new ContentTypesWriter().write(extensions, partsWithoutExtension, findEntry(CATALOG_PART) != null, contentTypes);
                writeStored("[Content_Types].xml", Files.readAllBytes(contentTypes.toPath()));
            } finally {
                // The temporary file is removed even when writing fails.
                contentTypes.delete();
            }
        }
        super.finish();
    }

    /**
     * Reads the file once for the checksum and the block hashes, then writes it as a stored entry.
     */
    private Element writeFile(String name, File file) throws IOException, InterruptedException {
        MessageDigest digest = createDigest();
        CRC32 crc = new CRC32();
        Element fileElement = new Element("File", BLOCK_MAP_NAMESPACE);
        byte[] buffer = new byte[BLOCK_SIZE];
        try (InputStream in = new FileInputStream(file)) {
            int count;
            // readNBytes fills the buffer except at end of file, so every block but the last is
            // 65536 bytes; an empty file gets no Block element.
            while ((count = in.readNBytes(buffer, 0, BLOCK_SIZE)) > 0) {
                crc.update(buffer, 0, count);
                digest.update(buffer, 0, count);
                // digest() also resets the digest, so each hash covers only its own block.
                fileElement.addContent(new Element("Block", BLOCK_MAP_NAMESPACE)
                        .setAttribute("Hash", Base64.getEncoder().encodeToString(digest.digest())));
            }
        }
        // A stored entry needs its size and CRC before its data, which is why the first pass comes
        // before putArchiveEntry.
        ZipArchiveEntry zipEntry = createEntry(encodePartName(name), file.length(), crc.getValue());
        zipEntry.setTime(getFileTime(file));
        zipOutput.putArchiveEntry(zipEntry);
        try (InputStream in = new FileInputStream(file)) {
            int count;
            while ((count = in.read(buffer)) > 0) {
                zipOutput.write(buffer, 0, count);
                addProgress(count);
            }
        }
        zipOutput.closeArchiveEntry();
        // The block map keeps the unencoded name with backslashes, while the zip entry uses the
        // encoded name.
        fileElement.setAttribute("Name", name.replace('/', '\\'));
        fileElement.setAttribute("Size", String.valueOf(file.length()));
        // 30 bytes plus the encoded name and the local extra field, e.g. 35 for "a.txt" with no
        // extra field.
        fileElement.setAttribute("LfhSize", String.valueOf(LOCAL_HEADER_SIZE + zipEntry.getName().getBytes(StandardCharsets.UTF_8).length
                + zipEntry.getLocalFileDataExtra().length));
        return fileElement;
    }

    private void writeStored(String name, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(data);
        ZipArchiveEntry zipEntry = createEntry(name, data.length, crc.getValue());
        zipEntry.setTime(getFileTime(null));
        zipOutput.putArchiveEntry(zipEntry);
        zipOutput.write(data);
        zipOutput.closeArchiveEntry();
    }

    private static ZipArchiveEntry createEntry(String name, long size, long crc) {
        ZipArchiveEntry zipEntry = new ZipArchiveEntry(name);
        // Stored entries get size and CRC up front, which the zip stream needs to write them.
        zipEntry.setMethod(ZipArchiveEntry.STORED);
        zipEntry.setSize(size);
        zipEntry.setCrc(crc);
        return zipEntry;
    }

    /**
     * Characters that are not allowed in part names are percent-encoded byte by byte, e.g. a
     * space as %20. The block map and the content types keep their fixed names.
     */
    static String encodePartName(String name) {
        StringBuilder result = new StringBuilder();
        // Works on UTF-8 bytes: ASCII letters, digits and the listed characters stay, and every
        // other byte becomes %XX in upper case, e.g. "ä" becomes "%C3%A4".
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            char c = (char)(b & 0xff);
            if (c < 0x80 && (Character.isLetterOrDigit(c) || PART_NAME_CHARACTERS.indexOf(c) >= 0)) {
                result.append(c);
            } else {
                result.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return result.toString();
    }

    private static MessageDigest createDigest() {
        try {
            // Every Java platform must provide SHA-256, so its absence is raised as an unchecked
            // error.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
