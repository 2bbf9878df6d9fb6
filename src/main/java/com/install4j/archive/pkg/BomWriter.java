/*
 * Lays out a BOMStore image in memory. write turns each entry into numbered blocks: its path info,
 * a key that pairs the path id with that info, and a parent-plus-name record. It then groups the
 * path records into linked leaf nodes under an optional branch root and adds the tree and variable
 * blocks. Finally it serialises a 512-byte header, all blocks back to back, a block index and the
 * variable table. The blocks list is the shared state: each addBlock call returns the new block's
 * index, and records, nodes and variables refer to each other by those indices.
 */
package com.install4j.archive.pkg;

import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.SymlinkArchiveEntry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the bill of materials (BOMStore) of a package: the Paths tree with type, mode, size,
 * time and cksum of each entry, and the empty trees HLIndex, VIndex and Size64 that the installer
 * expects. Entry names are "." and "./..." as in the payload.
 */
class BomWriter {
    /**
     * Maximum number of path records in one leaf node of the Paths tree.
     */
    private static final int PATHS_PER_LEAF = 256;

    /**
     * Every block of the store in index order; block 0 stays empty so that index 0 can mean no
     * parent, no neighbouring leaf or no address.
     */
    private final List<byte[]> blocks = new ArrayList<>();

    byte[] write(List<ArchiveEntry> entries, ArchiveBuilder times) throws IOException {
        blocks.add(new byte[0]);
        Map<String, Integer> ids = new HashMap<>();
        List<int[]> paths = new ArrayList<>();
        int id = 0;
        for (ArchiveEntry entry : entries) {
            String name = entry.getName();
            int slash = name.lastIndexOf('/');
            // The parent id comes from the name before the last slash, so a directory must appear
            // before its contents; "." has no slash and gets 0, and "./a" gets the id of ".",
            // which is 1.
            int parent = slash < 0 ? 0 : ids.getOrDefault(name.substring(0, slash), 0);
            // Ids start at 1 and follow entry order.
            ids.put(name, ++id);
            int info = addBlock(pathInfo(entry, times));
            // Key record of the path: its id and the index of its info block.
            int pathInfo = addBlock(ByteBuffer.allocate(8).putInt(id).putInt(info).array());
            byte[] fileName = (slash < 0 ? name : name.substring(slash + 1)).getBytes(StandardCharsets.UTF_8);
            // Allocating five bytes plus the name leaves one zero byte after the name, which ends
            // it.
            int file = addBlock(ByteBuffer.allocate(5 + fileName.length).putInt(parent).put(fileName).array());
            paths.add(new int[] {pathInfo, file});
        }

        List<int[]> leaves = new ArrayList<>();
        // Rounds up and never drops below one leaf: 300 paths give (300 + 255) / 256 = 2 leaves,
        // and 0 paths still give 1, so the Paths tree always has a root.
        int leafCount = Math.max(1, (paths.size() + PATHS_PER_LEAF - 1) / PATHS_PER_LEAF);
        // Nothing else is added to blocks inside the loop, so the leaves get consecutive indices;
        // that is why each forward and backward link is firstLeaf plus or minus one, with 0 at
        // both ends.
        int firstLeaf = blocks.size();
        for (int i = 0; i < leafCount; i++) {
            List<int[]> part = paths.subList(i * PATHS_PER_LEAF, Math.min(paths.size(), (i + 1) * PATHS_PER_LEAF));
            int leaf = addBlock(node(true, part, i < leafCount - 1 ? firstLeaf + i + 1 : 0, i > 0 ? firstLeaf + i - 1 : 0));
            // Each branch entry pairs a leaf with the file block of that leaf's last path; an
            // empty leaf gets 0.
            leaves.add(new int[] {leaf, part.isEmpty() ? 0 : part.getLast()[1]});
        }
        // A single leaf serves directly as the root; otherwise one non-leaf node lists all the
        // leaves.
        int root = leafCount == 1 ? firstLeaf : addBlock(node(false, leaves, 0, 0));

        Map<String, Integer> variables = new LinkedHashMap<>();
        ByteBuffer bomInfo = ByteBuffer.allocate(12).putInt(1).putInt(paths.size()).putInt(0);
        variables.put("BomInfo", addBlock(bomInfo.array()));
        variables.put("Paths", addBlock(tree(root, 4096, paths.size())));
        variables.put("HLIndex", addBlock(tree(addBlock(node(true, List.of(), 0, 0)), 4096, 0)));
        int vIndexTree = addBlock(tree(addBlock(node(true, List.of(), 0, 0)), 128, 0));
        variables.put("VIndex", addBlock(ByteBuffer.allocate(13).putInt(1).putInt(vIndexTree).putInt(0).put((byte)0).array()));
        variables.put("Size64", addBlock(tree(addBlock(node(true, List.of(), 0, 0)), 128, 0)));

        // Total size of all blocks, which fixes where the index starts after the 512-byte header.
        int dataSize = blocks.stream().mapToInt(b -> b.length).sum();
        // Each variable takes a 4-byte block index, a 1-byte length and the name; the String
        // length equals the byte count only because the names are ASCII.
        ByteBuffer varsBuffer = ByteBuffer.allocate(4 + variables.keySet().stream().mapToInt(n -> 5 + n.length()).sum());
        varsBuffer.putInt(variables.size());
        variables.forEach((name, block) -> varsBuffer.putInt(block).put((byte)name.length()).put(name.getBytes(StandardCharsets.US_ASCII)));
        int indexOffset = 512 + dataSize;
        // A 4-byte count, 8 bytes per block including block 0, and 8 trailing zero bytes.
        int indexLength = 4 + blocks.size() * 8 + 8;
        int varsOffset = indexOffset + indexLength;

        ByteBuffer buffer = ByteBuffer.allocate(varsOffset + varsBuffer.capacity());
        // Magic, 1, the block count without block 0, then the offset and length of the index and
        // of the variables; the rest of the first 512 bytes stays zero.
        buffer.put("BOMStore".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(blocks.size() - 1)
                .putInt(indexOffset).putInt(indexLength).putInt(varsOffset).putInt(varsBuffer.capacity());
        buffer.position(512);
        for (byte[] block : blocks) {
            buffer.put(block);
        }
        buffer.putInt(blocks.size());
        int address = 512;
        for (byte[] block : blocks) {
            // Addresses are running sums from 512 in list order, which matches where the loop
            // above placed each block; empty blocks get address 0.
            buffer.putInt(block.length == 0 ? 0 : address).putInt(block.length);
            address += block.length;
        }
        buffer.putLong(0);
        buffer.put(varsBuffer.array());
        return buffer.array();
    }

    private int addBlock(byte[] block) {
        blocks.add(block);
        return blocks.size() - 1;
    }

    private static byte[] tree(int root, int blockSize, int pathCount) {
        return ByteBuffer.allocate(21).put("tree".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(root).putInt(blockSize).putInt(pathCount).put((byte)0).array();
    }

    private static byte[] node(boolean leaf, List<int[]> indices, int forward, int backward) {
        ByteBuffer buffer = ByteBuffer.allocate(12 + indices.size() * 8);
        buffer.putShort((short)(leaf ? 1 : 0)).putShort((short)indices.size()).putInt(forward).putInt(backward);
        for (int[] index : indices) {
            buffer.putInt(index[0]).putInt(index[1]);
        }
        return buffer.array();
    }

    /**
     * Encodes one entry as a fixed 31-byte record, followed for a symlink by its NUL-terminated
     * target; the permission bits are kept and the POSIX file-type bits for link, directory or
     * regular file are ORed in.
     */
    private static byte[] pathInfo(ArchiveEntry entry, ArchiveBuilder times) throws IOException {
        byte[] link = new byte[0];
        int type;
        int mode = entry.getMode() & 07777;
        long size = 0;
        long time = 0;
        int checksum = 0;
        if (entry instanceof SymlinkArchiveEntry symlink) {
            type = 3;
            mode |= 0120000;
            link = (symlink.getLinkTarget() + "\0").getBytes(StandardCharsets.UTF_8);
            // The size leaves out the trailing NUL.
            size = link.length - 1;
        } else {
            ArchiveEntry2 fileEntry = (ArchiveEntry2)entry;
            // getFileTime is in milliseconds, so the record stores whole seconds.
            time = times.getFileTime(fileEntry.getFile()) / 1000;
            if (fileEntry.isDirectory()) {
                type = 2;
                mode |= 040000;
            } else {
                type = 1;
                mode |= 0100000;
                size = fileEntry.getFile().length();
                // Only regular files carry a size and a checksum; directories keep 0 for both.
                checksum = cksum(fileEntry.getFile().toPath());
            }
        }
        ByteBuffer buffer = ByteBuffer.allocate(31 + link.length);
        buffer.put((byte)type).put((byte)1).putShort((short)3).putShort((short)mode).putInt(0).putInt(80)
                .putInt((int)time).putInt((int)size).put((byte)1).putInt(checksum).putInt(link.length).put(link);
        return buffer.array();
    }

    /**
     * The POSIX cksum CRC of the file content and its length.
     */
    static int cksum(Path path) throws IOException {
        int crc = 0;
        long length = 0;
        byte[] buffer = new byte[16384];
        try (InputStream in = Files.newInputStream(path)) {
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                for (int i = 0; i < read; i++) {
                    crc = update(crc, buffer[i]);
                }
                length += read;
            }
        }
        // The length follows the content, least significant byte first, and stops once the
        // remainder is zero, so an empty file adds no length bytes; a length of 300 (0x12C) adds
        // 0x2C and then 0x01.
        for (; length != 0; length >>>= 8) {
            crc = update(crc, (byte)length);
        }
        return ~crc;
    }

    /**
     * Shifts one byte through an MSB-first CRC-32 with polynomial 0x04c11db7: the byte is XORed
     * into the top eight bits, then each of eight steps shifts left and XORs in the polynomial
     * when the bit shifted out was set.
     */
    private static int update(int crc, byte b) {
        crc ^= (b & 0xff) << 24;
        for (int bit = 0; bit < 8; bit++) {
            crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
        }
        return crc;
    }
}
