/*
 * Turns the collected entries into one ISO 9660 image, streamed to the output stream when finish
 * runs. buildTree folds entry names into a Node tree, and collectDirectories numbers its
 * directories breadth-first. writeImage then lays out every sector before writing anything: the
 * system area, the primary and Joliet descriptors, the terminator, four path tables, the ISO and
 * then the Joliet directory extents, and finally file data shared by both trees. The Node fields
 * number, sector, size, jolietSector and jolietSize hold that layout. directorySize and directory
 * must place records identically, or extents would overlap or be cut short.
 */
package com.install4j.archive.diskimage.iso;

import com.welneria.internal.util.ProgressRange;
import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveCallbacks;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.SymlinkArchiveEntry;
import com.install4j.launcher.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Writes the entries as an ISO 9660 image with Joliet names, and with Rock Ridge entries for the
 * names, modes and symbolic links in the ISO 9660 directories.
 */
public class IsoBuilder extends ArchiveBuilder {
    /**
     * Logical block size; every descriptor, path table and extent is aligned to it.
     */
    private static final int SECTOR = 2048;
    /**
     * Sectors 0 to 15 are the empty system area, 16 holds the primary descriptor, 17 the Joliet
     * descriptor and 18 the terminator, so the path tables start here.
     */
    private static final int FIRST_PATH_TABLE = 19;
    /**
     * Kinds of record for systemUse: NAMED for a child, DOT for a directory's own record, DOT_DOT
     * for its parent record.
     */
    private static final int NAMED = 0;
    private static final int DOT = 1;
    private static final int DOT_DOT = 2;

    private final OutputStream out;
    private final String volumeName;

    public IsoBuilder(OutputStream out, String volumeName, ProgressRange progressRange, ArchiveCallbacks.Monitor monitor, Logger logger) {
        super(progressRange, monitor, logger, true);
        this.out = out;
        this.volumeName = volumeName;
    }

    public String getVolumeName() {
        return volumeName;
    }

    /**
     * The image is only produced here, after all entries are added, and out is closed afterwards,
     * so finish can run only once.
     */
    @Override
    public void finish() throws IOException, InterruptedException {
        writeImage(out);
        out.close();
    }

    /**
     * Writes the whole image and returns its size in bytes.
     */
    protected long writeImage(OutputStream out) throws IOException, InterruptedException {
        Node root = buildTree();
        List<Node> dirs = new ArrayList<>();
        collectDirectories(root, dirs);
        List<Node> files = new ArrayList<>();
        // Files are gathered directory by directory in path table order, which is also the order
        // their sectors are assigned and their data is written.
        for (Node dir : dirs) {
            for (Node child : dir.children.values()) {
                if (child.getFile() != null) {
                    files.add(child);
                }
            }
        }

        // Only the lengths matter here, since no sector is assigned yet; Joliet ids take two bytes
        // per character, so all four tables are padded to the larger of the two sizes.
        byte[] pathTable = pathTable(dirs, false, true);
        int pathTableSectors = Math.max(sectors(pathTable.length), sectors(pathTable(dirs, true, true).length));
        // Four tables follow sector 19; e.g. with one sector each, the first ISO directory starts
        // at sector 23.
        int sector = FIRST_PATH_TABLE + 4 * pathTableSectors;
        for (Node dir : dirs) {
            dir.sector = sector;
            dir.size = directorySize(dir, false);
            // dir.size is already a whole number of sectors, so this division is exact.
            sector += dir.size / SECTOR;
        }
        for (Node dir : dirs) {
            dir.jolietSector = sector;
            dir.jolietSize = directorySize(dir, true);
            sector += dir.jolietSize / SECTOR;
        }
        // Each file gets one extent that both the ISO and the Joliet records point to, so its data
        // is stored once; an empty file takes no sector and shares its number with whatever
        // follows.
        for (Node file : files) {
            file.size = file.getFile().length();
            file.sector = sector;
            file.jolietSector = sector;
            sector += sectors(file.size);
        }

        out.write(new byte[16 * SECTOR]);
        out.write(volumeDescriptor(root, sector, dirs, false, pathTableSectors));
        out.write(volumeDescriptor(root, sector, dirs, true, pathTableSectors));
        byte[] terminator = new byte[SECTOR];
        // Type 255 marks the end of the volume descriptor set.
        terminator[0] = (byte)255;
        System.arraycopy("CD001".getBytes(StandardCharsets.US_ASCII), 0, terminator, 1, 5);
        terminator[6] = 1;
        out.write(terminator);
        // Order must match the locations in volumeDescriptor: ISO little-endian, ISO big-endian,
        // Joliet little-endian, Joliet big-endian, each padded to pathTableSectors.
        for (boolean joliet : new boolean[] {false, true}) {
            for (boolean little : new boolean[] {true, false}) {
                out.write(Arrays.copyOf(pathTable(dirs, joliet, little), pathTableSectors * SECTOR));
            }
        }
        // All ISO directory extents, then all Joliet ones, in the order the sector loops above
        // assigned them.
        for (boolean joliet : new boolean[] {false, true}) {
            for (Node dir : dirs) {
                out.write(directory(dir, joliet));
            }
        }
        byte[] buffer = new byte[16384];
        for (Node file : files) {
            verbose("Writing " + file.entry.getName());
            try (InputStream in = wrapInputStream(new BufferedInputStream(new FileInputStream(file.getFile())))) {
                long remaining = file.size;
                // Copies exactly the file.size bytes measured during layout, so the reserved
                // sectors stay correct.
                while (remaining > 0) {
                    int read = in.read(buffer, 0, (int)Math.min(buffer.length, remaining));
                    out.write(buffer, 0, read);
                    remaining -= read;
                    addProgress(read);
                }
            }
            // Pads to the next sector boundary, e.g. a 5000-byte file gets 1144 zero bytes and
            // ends at 6144; a multiple of 2048 gets none.
            out.write(new byte[(int)((SECTOR - file.size % SECTOR) % SECTOR)]);
        }
        out.flush();
        // sector now points past the last file's data, so this is the image size in bytes.
        return (long)sector * SECTOR;
    }

    private Node buildTree() {
        Node root = new Node("", null);
        // The root is its own parent, so its ".." record and its path table parent number both
        // refer to the root.
        root.parent = root;
        for (ArchiveEntry entry : getEntries()) {
            Node node = root;
            // Backslashes count as separators and empty components are skipped, so "a//b/" and
            // "a\b" both reach node b under a.
            String[] names = entry.getName().replace('\\', '/').split("/");
            for (String name : names) {
                if (!name.isEmpty()) {
                    Node parent = node;
                    // Intermediate nodes have no entry and so count as directories; a later entry
                    // with the same path fills in the node, and a duplicate path replaces the
                    // earlier entry.
                    node = parent.children.computeIfAbsent(name, n -> new Node(n, null));
                    node.parent = parent;
                }
            }
            // An entry whose name has no non-empty component would land on the root and is
            // ignored.
            if (node != root) {
                node.entry = entry;
            }
        }
        assignIsoNames(root);
        return root;
    }

    private void assignIsoNames(Node dir) {
        Set<String> used = new HashSet<>();
        for (Node child : dir.children.values()) {
            // Upper-cases, maps every character outside A-Z, 0-9 and _ to _, and cuts to 24
            // characters, e.g. "my app.txt" becomes "MY_APP_TXT".
            String base = child.name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "_");
            base = base.substring(0, Math.min(base.length(), 24));
            String isoName = base;
            // Names are unique only among siblings; clashes get a numeric suffix in insertion
            // order, so if "a.b" and "a-b" share a directory, the second becomes "A_B_1".
            for (int i = 1; !used.add(isoName); i++) {
                isoName = base + "_" + i;
            }
            child.isoName = isoName;
            assignIsoNames(child);
        }
    }

    private static void collectDirectories(Node root, List<Node> dirs) {
        dirs.add(root);
        // Breadth-first: the list grows while it is walked, so every parent precedes its
        // subdirectories and has a smaller number.
        for (int i = 0; i < dirs.size(); i++) {
            Node dir = dirs.get(i);
            // 1-based position, written as the parent number in the path tables.
            dir.number = i + 1;
            dir.sortedChildren(false).stream().filter(Node::isDirectory).forEach(dirs::add);
        }
    }

    private static int directorySize(Node dir, boolean joliet) {
        int size = 0;
        // The "." and ".." records have a one-byte id, so 34 bytes plus their Rock Ridge data.
        List<Integer> lengths = new ArrayList<>(List.of(34 + systemUse(dir, DOT, joliet).length, 34 + systemUse(dir.parent, DOT_DOT, joliet).length));
        for (Node child : dir.sortedChildren(joliet)) {
            lengths.add(recordLength(child.idBytes(joliet).length) + systemUse(child, NAMED, joliet).length);
        }
        for (int length : lengths) {
            // A record may not cross a sector boundary: at size 2040, a 40-byte record first moves
            // size to 2048 and then to 2088.
            if (size % SECTOR + length > SECTOR) {
                size += SECTOR - size % SECTOR;
            }
            size += length;
        }
        // Rounded up to whole sectors; directory allocates exactly this many bytes.
        return sectors(size) * SECTOR;
    }

    private byte[] directory(Node dir, boolean joliet) {
        // The buffer starts zeroed, so skipped sector tails and the unused end stay zero.
        ByteBuffer buffer = ByteBuffer.allocate(joliet ? dir.jolietSize : (int)dir.size);
        // Ids 0 and 1 are the ISO identifiers for the directory itself and for its parent.
        record(buffer, dir, new byte[] {0}, systemUse(dir, DOT, joliet), joliet);
        record(buffer, dir.parent, new byte[] {1}, systemUse(dir.parent, DOT_DOT, joliet), joliet);
        for (Node child : dir.sortedChildren(joliet)) {
            byte[] id = child.idBytes(joliet);
            byte[] systemUse = systemUse(child, NAMED, joliet);
            // Same boundary rule as directorySize, so the records fit the size computed there.
            if (buffer.position() % SECTOR + recordLength(id.length) + systemUse.length > SECTOR) {
                buffer.position(buffer.position() + SECTOR - buffer.position() % SECTOR);
            }
            record(buffer, child, id, systemUse, joliet);
        }
        return buffer.array();
    }

    private void record(ByteBuffer buffer, Node node, byte[] id, byte[] systemUse, boolean joliet) {
        // The single length byte covers the fixed part, the id, its pad byte and the Rock Ridge
        // data.
        int length = recordLength(id.length) + systemUse.length;
        buffer.put((byte)length).put((byte)0);
        // Extent start and length, each little- then big-endian; a file uses the same values in
        // both trees, while a directory has its own per tree.
        bothInt(buffer, joliet ? node.jolietSector : node.sector);
        bothInt(buffer, (int)(joliet && node.isDirectory() ? node.jolietSize : node.size));
        // Only ArchiveEntry2 entries pass a file to getFileTime; nodes without one pass null.
        buffer.put(date(getFileTime(node.entry instanceof ArchiveEntry2 fileEntry ? fileEntry.getFile() : null)));
        // Flag 2 marks a directory; file unit size and interleave gap are 0.
        buffer.put((byte)(node.isDirectory() ? 2 : 0)).put((byte)0).put((byte)0);
        bothShort(buffer, 1);
        buffer.put((byte)id.length).put(id);
        // An even-length id gets a pad byte, which recordLength counts too.
        if (id.length % 2 == 0) {
            buffer.put((byte)0);
        }
        buffer.put(systemUse);
    }

    /**
     * The Rock Ridge entries of a record in the ISO 9660 tree: SP and ER on the root's own record,
     * PX (mode) on all, NM (name) and SL (link target) where they apply.
     */
    private static byte[] systemUse(Node node, int kind, boolean joliet) {
        // The Joliet tree carries no Rock Ridge data.
        if (joliet) {
            return new byte[0];
        }
        // 255 bytes, the most that a record's one-byte length can describe.
        ByteBuffer buffer = ByteBuffer.allocate(255);
        // Only the root's own record starts with SP and ER, which announce Rock Ridge for the
        // whole volume.
        if (kind == DOT && node.parent == node) {
            buffer.put(new byte[] {'S', 'P', 7, 1, (byte)0xbe, (byte)0xef, 0});
            buffer.put(new byte[] {'E', 'R', 18, 1, 10, 0, 0, 1}).put("RRIP_1991A".getBytes(StandardCharsets.US_ASCII));
        }
        // PX is 36 bytes: a 4-byte header and four both-endian 8-byte values, namely mode, link
        // count (2 for directories, 1 otherwise), user id 0 and group id 0.
        buffer.put(new byte[] {'P', 'X', 36, 1});
        bothInt(buffer, node.getMode());
        bothInt(buffer, node.isDirectory() ? 2 : 1);
        bothInt(buffer, 0);
        bothInt(buffer, 0);
        if (kind == NAMED) {
            byte[] name = node.name.getBytes(StandardCharsets.UTF_8);
            // Names over 140 bytes get no NM entry, leaving only the ISO name.
            if (name.length <= 140) {
                buffer.put(new byte[] {'N', 'M', (byte)(5 + name.length), 1, 0}).put(name);
            }
        }
        if (node.entry instanceof SymlinkArchiveEntry link && kind == NAMED) {
            String target = link.getLinkTarget();
            // Room for every UTF-8 byte, two header bytes per character and the root marker.
            ByteBuffer components = ByteBuffer.allocate(target.getBytes(StandardCharsets.UTF_8).length + 2 * target.length() + 4);
            // Component flags: 8 for root, 2 for current directory, 4 for parent directory, and 0
            // for a plain name followed by its length.
            if (target.startsWith("/")) {
                components.put((byte)8).put((byte)0);
            }
            for (String component : target.split("/")) {
                byte[] bytes = component.getBytes(StandardCharsets.UTF_8);
                if (component.equals(".")) {
                    components.put((byte)2).put((byte)0);
                } else if (component.equals("..")) {
                    components.put((byte)4).put((byte)0);
                } else if (!component.isEmpty() && bytes.length <= 60) {
                    components.put((byte)0).put((byte)bytes.length).put(bytes);
                }
            }
            // SL is added only if the whole record (fixed part, id, entries so far and the 5-byte
            // SL header) stays within 255 bytes; otherwise the link has no target entry.
            if (components.position() <= 255 - recordLength(node.idBytes(false).length) - 5 - buffer.position()) {
                buffer.put(new byte[] {'S', 'L', (byte)(5 + components.position()), 1, 0}).put(components.array(), 0, components.position());
            }
        }
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    private static int recordLength(int idLength) {
        // 33 fixed bytes, the id, and one pad byte for even ids: "A;1" gives 36, "AB;1" gives 38.
        return 33 + idLength + (idLength % 2 == 0 ? 1 : 0);
    }

    private static byte[] pathTable(List<Node> dirs, boolean joliet, boolean little) {
        ByteBuffer buffer = ByteBuffer.allocate(dirs.size() * 300).order(little ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        for (Node dir : dirs) {
            byte[] id = dir.parent == dir ? new byte[] {0} : dir.idBytes(joliet);
            // Id length, extended attribute length 0, then the extent's first sector and the
            // parent number in the table's byte order, then the id.
            buffer.put((byte)id.length).put((byte)0).putInt(joliet ? dir.jolietSector : dir.sector).putShort((short)dir.parent.number).put(id);
            // A pad byte after odd ids keeps every entry at an even offset.
            if (id.length % 2 == 1) {
                buffer.put((byte)0);
            }
        }
        // Only the used bytes are returned, so the length is the path table size stored in the
        // descriptor.
        byte[] table = new byte[buffer.position()];
        buffer.flip().get(table);
        return table;
    }

    /**
     * Builds the primary descriptor (joliet false) or the Joliet supplementary one; the positions
     * set below are fixed offsets in the descriptor layout.
     */
    private byte[] volumeDescriptor(Node root, int volumeSectors, List<Node> dirs, boolean joliet, int pathTableSectors) {
        ByteBuffer buffer = ByteBuffer.allocate(SECTOR);
        // Type 1 for primary, 2 for supplementary, then the standard identifier and version 1.
        buffer.put((byte)(joliet ? 2 : 1)).put("CD001".getBytes(StandardCharsets.US_ASCII)).put((byte)1).put((byte)0);
        buffer.put(text("", 32, joliet));
        // The ISO volume id uses the same character mapping as file names; the Joliet one keeps
        // the name as given.
        buffer.put(text(joliet ? volumeName : volumeName.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "_"), 32, joliet));
        buffer.position(80);
        // Volume space size in sectors, at offset 80.
        bothInt(buffer, volumeSectors);
        if (joliet) {
            // Escape sequence at offset 88 that marks the descriptor as Joliet UCS-2.
            buffer.put("%/E".getBytes(StandardCharsets.US_ASCII));
        }
        buffer.position(120);
        bothShort(buffer, 1);
        bothShort(buffer, 1);
        bothShort(buffer, SECTOR);
        // Path table size in bytes, without the padding.
        bothInt(buffer, pathTable(dirs, joliet, true).length);
        // The Joliet tables follow the two ISO tables, e.g. at sector 21 with one sector per
        // table.
        int pathTableSector = FIRST_PATH_TABLE + (joliet ? 2 * pathTableSectors : 0);
        // Little-endian table location, then no optional copy; the big-endian location follows,
        // itself stored big-endian.
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(pathTableSector).putInt(0);
        buffer.order(ByteOrder.BIG_ENDIAN).putInt(pathTableSector + pathTableSectors).putInt(0);
        // The root directory record, without Rock Ridge data.
        record(buffer, root, new byte[] {0}, new byte[0], joliet);
        // Volume set, publisher, data preparer and application ids are left blank.
        for (int i = 0; i < 4; i++) {
            buffer.put(text("", 128, joliet));
        }
        for (int i = 0; i < 3; i++) {
            buffer.put(text("", 37, joliet));
        }
        // Creation and modification times as 16 digits, hundredths always 00, each followed by a
        // zero GMT offset byte.
        byte[] created = LocalDateTime.ofInstant(Instant.ofEpochMilli(getFileTime(null)), ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).concat("00").getBytes(StandardCharsets.US_ASCII);
        buffer.put(created).put((byte)0).put(created).put((byte)0);
        // Expiration and effective times are unset, so all their digits are zero.
        for (int i = 0; i < 2; i++) {
            buffer.put("0000000000000000".getBytes(StandardCharsets.US_ASCII)).put((byte)0);
        }
        buffer.put((byte)1);
        return buffer.array();
    }

    private static byte[] text(String value, int length, boolean joliet) {
        byte[] bytes = new byte[length];
        // Joliet fields are padded with UCS-2 spaces (00 20), and the copy is cut to an even byte
        // count so no character is split.
        if (joliet) {
            for (int i = 0; i + 1 < length; i += 2) {
                bytes[i + 1] = ' ';
            }
            byte[] chars = value.getBytes(StandardCharsets.UTF_16BE);
            System.arraycopy(chars, 0, bytes, 0, Math.min(chars.length, length / 2 * 2));
        } else {
            Arrays.fill(bytes, (byte)' ');
            byte[] chars = value.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(chars, 0, bytes, 0, Math.min(chars.length, length));
        }
        return bytes;
    }

    private static byte[] date(long time) {
        // Years since 1900, then month through second in UTC, then a zero GMT offset.
        LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneOffset.UTC);
        return new byte[] {(byte)(dateTime.getYear() - 1900), (byte)dateTime.getMonthValue(), (byte)dateTime.getDayOfMonth(),
                (byte)dateTime.getHour(), (byte)dateTime.getMinute(), (byte)dateTime.getSecond(), 0};
    }

    private static void bothInt(ByteBuffer buffer, int value) {
        // The little-endian copy comes first; the buffer is left big-endian afterwards.
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(value).order(ByteOrder.BIG_ENDIAN).putInt(value);
    }

    private static void bothShort(ByteBuffer buffer, int value) {
        buffer.order(ByteOrder.LITTLE_ENDIAN).putShort((short)value).order(ByteOrder.BIG_ENDIAN).putShort((short)value);
    }

    private static int sectors(long size) {
        // Rounds up: 0 bytes give 0 sectors, 2048 give 1, 2049 give 2.
        return (int)((size + SECTOR - 1) / SECTOR);
    }

    /**
     * One path component; the root and intermediate directories have no entry.
     */
    private static class Node {
        private final String name;
        private final Map<String, Node> children = new LinkedHashMap<>();
        private ArchiveEntry entry;
        private Node parent;
        private String isoName;
        private int number;
        /**
         * ISO extent; for a file, size is its length in bytes and jolietSector equals sector.
         */
        private int sector;
        private long size;
        private int jolietSector;
        private int jolietSize;

        Node(String name, ArchiveEntry entry) {
            this.name = name;
            this.entry = entry;
        }

        boolean isDirectory() {
            // True when there is no entry, the ArchiveEntry2 says so, or the node has children,
            // even if its own entry is a file.
            return entry == null || entry instanceof ArchiveEntry2 fileEntry && fileEntry.isDirectory() || !children.isEmpty();
        }

        /**
         * The content of a regular file, or null.
         */
        File getFile() {
            return entry instanceof ArchiveEntry2 fileEntry && !isDirectory() ? fileEntry.getFile() : null;
        }

        int getMode() {
            // File type bits for directory, symbolic link or regular file, combined with the
            // entry's permission bits, or with 0755 when there is no entry.
            int type = isDirectory() ? 040000 : entry instanceof SymlinkArchiveEntry ? 0120000 : 0100000;
            return type | (entry == null ? 0755 : entry.getMode() & 07777);
        }

        byte[] idBytes(boolean joliet) {
            if (joliet) {
                // Joliet ids keep the original name, cut to 64 characters.
                return name.substring(0, Math.min(name.length(), 64)).getBytes(StandardCharsets.UTF_16BE);
            }
            // Files get the ";1" version suffix; directories do not.
            return (isDirectory() ? isoName : isoName + ";1").getBytes(StandardCharsets.US_ASCII);
        }

        List<Node> sortedChildren(boolean joliet) {
            List<Node> sorted = new ArrayList<>(children.values());
            // Sorted by identifier, so the ISO and Joliet trees may list children in different
            // orders.
            sorted.sort(Comparator.comparing(node -> new String(node.idBytes(joliet), joliet ? StandardCharsets.UTF_16BE : StandardCharsets.US_ASCII)));
            return sorted;
        }
    }
}
