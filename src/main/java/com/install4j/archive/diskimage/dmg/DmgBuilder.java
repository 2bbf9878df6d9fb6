/*
 * finish first writes the ISO image to a temporary file through the inherited writeImage. It then
 * copies the image into the data fork in 1 MiB chunks, raw or deflated, recording a 40-byte
 * descriptor for each chunk. The descriptors form a mish table, which goes base64-encoded into an
 * XML plist after the data fork; any signature and the 512-byte koly trailer that points to
 * everything follow the plist. One CRC32 runs over the raw image, for the table and the master
 * checksum, and another over the written data fork bytes.
 */
package com.install4j.archive.diskimage.dmg;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveCallbacks;
import com.install4j.archive.diskimage.DiskImageSigner;
import com.install4j.archive.diskimage.compression.Compression;
import com.install4j.archive.diskimage.iso.IsoBuilder;
import com.install4j.archive.dmg.image.DmgArchiveOutput;
import com.install4j.launcher.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the entries as a UDIF disk image (dmg) whose one partition holds an ISO 9660 file system
 * with Joliet and Rock Ridge names. Blocks are stored raw or zlib-compressed; a signer adds a code signature
 * before the trailer.
 */
public class DmgBuilder extends IsoBuilder implements DmgArchiveOutput {
    private static final int SECTOR = 512;
    /**
     * 2048 sectors of 512 bytes, so each chunk covers 1 MiB of the image.
     */
    private static final int CHUNK_SECTORS = 2048;
    private static final int CHUNK_RAW = 1;
    private static final int CHUNK_ZLIB = 0x80000005;
    private static final int CHUNK_END = 0xffffffff;

    private final OutputStream out;
    private final long volumeId;
    private final Compression compression;
    private final DiskImageSigner signer;

    /**
     * The flag for an Apple partition map is taken for the callers' sake: the image holds a single
     * ISO 9660 partition, which needs none.
     */
    public DmgBuilder(OutputStream out, String volumeName, long volumeId, boolean usePartitionMap, Compression compression, ProgressRange progressRange,
                      ArchiveCallbacks.Monitor monitor, Logger logger, DiskImageSigner signer) {
        super(null, volumeName, progressRange, monitor, logger);
        this.out = out;
        this.volumeId = volumeId;
        this.compression = compression;
        this.signer = signer;
    }

    @Override
    public void finish() throws IOException, InterruptedException {
        File image = File.createTempFile("dmg", ".iso");
        try {
            long imageSize;
            try (OutputStream imageOut = new BufferedOutputStream(new FileOutputStream(image))) {
                imageSize = writeImage(imageOut);
            }
            // With a signer, everything up to the signature goes through its wrapper; the
            // signature and the trailer go to out directly.
            OutputStream target = signer != null ? signer.wrapOutputStream(out) : out;
            CountingStream dataFork = new CountingStream(target);
            // One 40-byte slot per full chunk, plus two for a partial last chunk and the end
            // marker; e.g. 3 MiB + 4 KiB gives 3 + 2 = 5 slots.
            ByteBuffer chunks = ByteBuffer.allocate((int)(imageSize / SECTOR / CHUNK_SECTORS + 2) * 40);
            CRC32 crc = new CRC32();
            // One Deflater is reused; resetting it per chunk makes each chunk a separate zlib
            // stream that can be inflated on its own.
            Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
            byte[] buffer = new byte[CHUNK_SECTORS * SECTOR];
            try (InputStream in = new BufferedInputStream(Files.newInputStream(image.toPath()))) {
                for (long sector = 0; sector * SECTOR < imageSize; sector += CHUNK_SECTORS) {
                    // readNBytes fills the buffer unless the image ends, so only the last chunk
                    // can be short.
                    int length = in.readNBytes(buffer, 0, (int)Math.min(buffer.length, imageSize - sector * SECTOR));
                    crc.update(buffer, 0, length);
                    byte[] data = buffer;
                    int dataLength = length;
                    if (compression == Compression.ZLIB) {
                        deflater.reset();
                        deflater.setInput(buffer, 0, length);
                        deflater.finish();
                        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                        byte[] part = new byte[16384];
                        while (!deflater.finished()) {
                            compressed.write(part, 0, deflater.deflate(part));
                        }
                        data = compressed.toByteArray();
                        dataLength = data.length;
                    }
                    // The descriptor holds the type, a zero, the first sector, the sector count,
                    // the data fork offset taken before the write, and the stored length. E.g. the
                    // second chunk starts at sector 2048, at an offset equal to the first chunk's
                    // stored length.
                    chunks.putInt(compression == Compression.ZLIB ? CHUNK_ZLIB : CHUNK_RAW).putInt(0).putLong(sector).putLong(length / SECTOR)
                            .putLong(dataFork.count).putLong(dataLength);
                    dataFork.write(data, 0, dataLength);
                }
            }
            deflater.end();
            long sectorCount = imageSize / SECTOR;
            // The end marker starts at sectorCount, has zero counts, and points at the end of the
            // chunk data.
            chunks.putInt(CHUNK_END).putInt(0).putLong(sectorCount).putLong(0).putLong(dataFork.count).putLong(0);
            long dataForkLength = dataFork.count;
            int dataForkCrc = (int)dataFork.crc.getValue();
            // Dropping the CRC keeps the plist out of the data fork checksum, while count keeps
            // measuring offsets.
            dataFork.crc = null;

            byte[] plist = plist(blkx(chunks, sectorCount, (int)crc.getValue()));
            long plistOffset = dataFork.count;
            dataFork.write(plist, 0, plist.length);
            long signatureOffset = dataFork.count;
            byte[] signature = signer != null ? signer.sign(signatureOffset) : new byte[0];
            // Bytes still held by the wrapping stream must reach out before the signature, which
            // is written to out directly.
            target.flush();
            out.write(signature);
            CRC32 masterCrc = new CRC32();
            // The master checksum is a CRC32 of the four big-endian bytes of the raw image CRC.
            masterCrc.update(ByteBuffer.allocate(4).putInt((int)crc.getValue()).array());
            out.write(trailer(dataForkLength, plistOffset, plist.length, signatureOffset, signature.length, sectorCount, dataForkCrc, (int)masterCrc.getValue()));
            // out is closed only on success; the temporary image is deleted either way.
            out.close();
        } finally {
            image.delete();
        }
    }

    private static byte[] blkx(ByteBuffer chunks, long sectorCount, int crc) {
        int chunkCount = chunks.position() / 40;
        // The big-endian header takes 204 bytes: 32 for the magic, version, start sector, sector
        // count and data offset; 32 for the buffer count, a zero and reserved bytes; 136 for the
        // checksum block holding the raw image CRC; and 4 for the chunk count. The 40-byte
        // descriptors follow.
        ByteBuffer buffer = ByteBuffer.allocate(204 + chunks.position());
        buffer.put("mish".getBytes(StandardCharsets.US_ASCII)).putInt(1).putLong(0).putLong(sectorCount).putLong(0);
        buffer.putInt(CHUNK_SECTORS + 8).putInt(0).put(new byte[24]);
        buffer.putInt(2).putInt(32).putInt(crc).put(new byte[124]);
        buffer.putInt(chunkCount);
        buffer.put(chunks.array(), 0, chunks.position());
        return buffer.array();
    }

    private static byte[] plist(byte[] blkx) {
        // The block table is embedded as base64 in the resource-fork blkx array, as a single entry
        // with ID 0.
        String name = "disk image (Apple_ISO : 1)";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
                "<plist version=\"1.0\">\n<dict>\n\t<key>resource-fork</key>\n\t<dict>\n\t\t<key>blkx</key>\n\t\t<array>\n\t\t\t<dict>\n" +
                "\t\t\t\t<key>Attributes</key>\n\t\t\t\t<string>0x0050</string>\n" +
                "\t\t\t\t<key>CFName</key>\n\t\t\t\t<string>" + name + "</string>\n" +
                "\t\t\t\t<key>Data</key>\n\t\t\t\t<data>" + Base64.getEncoder().encodeToString(blkx) + "</data>\n" +
                "\t\t\t\t<key>ID</key>\n\t\t\t\t<string>0</string>\n" +
                "\t\t\t\t<key>Name</key>\n\t\t\t\t<string>" + name + "</string>\n" +
                "\t\t\t</dict>\n\t\t</array>\n\t</dict>\n</dict>\n</plist>\n";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    private byte[] trailer(long dataForkLength, long plistOffset, long plistLength, long signatureOffset, long signatureLength, long sectorCount, int dataForkCrc, int masterCrc) {
        // The layout is big-endian: magic, the data fork at offset 0 with its length, segment 1 of
        // 1, volumeId and its complement as a 16-byte ID, the data fork CRC, the plist offset and
        // length, and 120 reserved bytes holding the signature offset and length. The master CRC
        // and the sector count follow, and the last 12 bytes stay zero.
        ByteBuffer buffer = ByteBuffer.allocate(512);
        buffer.put("koly".getBytes(StandardCharsets.US_ASCII)).putInt(4).putInt(512).putInt(1);
        buffer.putLong(0).putLong(0).putLong(dataForkLength).putLong(0).putLong(0);
        buffer.putInt(1).putInt(1).putLong(volumeId).putLong(~volumeId);
        buffer.putInt(2).putInt(32).putInt(dataForkCrc).put(new byte[124]);
        buffer.putLong(plistOffset).putLong(plistLength);
        buffer.put(new byte[64]);
        // The offset is written as 0 when there is no signature, so an unsigned image points to no
        // signature.
        buffer.putLong(signatureLength > 0 ? signatureOffset : 0).putLong(signatureLength);
        buffer.put(new byte[40]);
        buffer.putInt(2).putInt(32).putInt(masterCrc).put(new byte[124]);
        buffer.putInt(1).putLong(sectorCount);
        return buffer.array();
    }

    /**
     * Counts and checksums every byte it passes on; finish reads count as the current data fork
     * offset.
     */
    private static class CountingStream extends OutputStream {
        private final OutputStream out;
        private long count;
        private CRC32 crc = new CRC32();

        CountingStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            // Routed through the array write, so count and crc stay in step for single bytes too.
            write(new byte[] {(byte)b}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            out.write(bytes, offset, length);
            count += length;
            if (crc != null) {
                crc.update(bytes, offset, length);
            }
        }
    }
}
