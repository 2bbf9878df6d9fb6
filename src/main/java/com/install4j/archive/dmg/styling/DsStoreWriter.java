/*
 * Builds a Finder .DS_Store as one byte array and adds it to a disk image's root. addDsStore picks
 * the first visible top-level entry and the window, position and icon values, either configured or
 * default. write encodes five records for the window and that item, sorts them and lays out a
 * fixed store of 8196 bytes. collectFree derives the allocator's free lists from the four fixed
 * blocks, so the offsets below must agree between write and collectFree.
 */
package com.install4j.archive.dmg.styling;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;
import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.archive.dmg.image.DmgArchiveOutput;
import com.install4j.compiler.macos.MacCompilerContext;
import com.install4j.config.macos.DmgStylingMode;
import com.install4j.config.macos.MacosCommonConfig;
import com.install4j.image.multires.StructureId;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Writes the .DS_Store file that styles the Finder window of a mounted disk image: window bounds,
 * icon view options and the position of the top-level item. The file is a buddy-allocated store
 * ("Bud1") with a single-leaf "DSDB" tree of records.
 */
public class DsStoreWriter {
    /**
     * Block offsets counted after the 4-byte prefix; the blocks are 32, 32, 2048 and 4096 bytes,
     * each a power of two.
     */
    private static final int HEADER_BLOCK = 0;
    private static final int DSDB_OFFSET = 32;
    private static final int ROOT_OFFSET = 2048;
    private static final int LEAF_OFFSET = 4096;

    /**
     * Adds a .DS_Store for the configured styling to the root of the image. Returns false if the
     * image has no item to place. Installer and archive images are styled alike.
     */
    public static boolean addDsStore(DmgArchiveOutput dmg, boolean installer, MacCompilerContext ctx) throws IOException, InterruptedException {
        String itemName = null;
        for (ArchiveEntry entry : dmg.getEntries()) {
            // A trailing slash is dropped, so "Foo.app/" gives the top-level name "Foo.app".
            String name = entry.getName().endsWith("/") ? entry.getName().substring(0, entry.getName().length() - 1) : entry.getName();
            // Nested and hidden entries are skipped; the first match in getEntries order wins.
            if (!name.contains("/") && !name.startsWith(".")) {
                itemName = name;
                break;
            }
        }
        if (itemName == null) {
            return false;
        }
        MacosCommonConfig config = ctx.getInstallerConfig();
        // Outside custom mode, every value comes from the defaults even if the config holds
        // others.
        boolean custom = config.getDmgStylingMode() == DmgStylingMode.CUSTOM;
        byte[] dsStore = write(itemName,
                custom ? config.getBundleX() : MacosCommonConfig.DEFAULT_BUNDLE_X,
                custom ? config.getBundleY() : MacosCommonConfig.DEFAULT_BUNDLE_Y,
                custom ? new Rectangle(config.getWindowX(), config.getWindowY(), config.getWindowWidth(), config.getWindowHeight())
                        : new Rectangle(MacosCommonConfig.DEFAULT_WINDOW_X, MacosCommonConfig.DEFAULT_WINDOW_Y, MacosCommonConfig.DEFAULT_WINDOW_WIDTH, MacosCommonConfig.DEFAULT_WINDOW_HEIGHT),
                custom ? config.getIconSize() : MacosCommonConfig.DEFAULT_ICON_SIZE);
        // Written to a temporary file in the output directory, which the new image entry points
        // to.
        File file = File.createTempFile("DS_Store", ".tmp", ctx.getOutputDirectory());
        Files.write(file.toPath(), dsStore);
        return dmg.addEntry(new ArchiveEntry2(".DS_Store", 0644, file));
    }

    /**
     * The .DS_Store content that places itemName at (itemX, itemY) in an icon view window.
     */
    public static byte[] write(String itemName, int itemX, int itemY, Rectangle window, int iconSize) throws IOException {
        NSDictionary windowSettings = new NSDictionary();
        windowSettings.put("WindowBounds", "{{" + window.x + ", " + window.y + "}, {" + window.width + ", " + window.height + "}}");
        for (String key : new String[] {"ContainerShowSidebar", "ShowPathbar", "ShowSidebar", "ShowStatusBar", "ShowTabView", "ShowToolbar"}) {
            windowSettings.put(key, false);
        }
        NSDictionary viewSettings = new NSDictionary();
        viewSettings.put("arrangeBy", "none");
        viewSettings.put("backgroundType", 0);
        viewSettings.put("gridSpacing", 100.0);
        viewSettings.put("iconSize", (double)iconSize);
        viewSettings.put("labelOnBottom", true);
        viewSettings.put("showIconPreview", true);
        viewSettings.put("showItemInfo", false);
        viewSettings.put("textSize", 12.0);
        viewSettings.put("viewOptionsVersion", 1);

        List<byte[]> records = new ArrayList<>();
        // Window and view settings are binary property lists stored as length-prefixed blobs.
        records.add(record(".", StructureId.Companion.getBwspStructure(), "blob", blob(BinaryPropertyListWriter.writeToArray(windowSettings))));
        records.add(record(".", StructureId.Companion.getIcvlStructure(), "type", StructureId.Companion.getIcnvStructure().getCodeBytes()));
        records.add(record(".", StructureId.Companion.getIcvpStructure(), "blob", blob(BinaryPropertyListWriter.writeToArray(viewSettings))));
        records.add(record(".", StructureId.Companion.getVsrnStructure(), "long", ByteBuffer.allocate(4).putInt(1).array()));
        records.add(record(itemName, StructureId.Companion.getIlocStructure(), "blob",
                blob(ByteBuffer.allocate(16).putInt(itemX).putInt(itemY).putInt(-1).putShort((short)-1).putShort((short)0).array())));
        // Sorted by name ignoring case, then by structure code, the order the leaf is written in.
        records.sort(Comparator.comparing(DsStoreWriter::sortKey));

        // Four prefix bytes plus 8192, ending exactly where the 4096-byte leaf at offset 4096
        // ends.
        ByteBuffer file = ByteBuffer.allocate(4 + LEAF_OFFSET * 2);
        file.putInt(1).put("Bud1".getBytes(StandardCharsets.US_ASCII)).putInt(ROOT_OFFSET).putInt(ROOT_OFFSET).putInt(ROOT_OFFSET)
                .put(new byte[] {0, 0, 0x10, 0x0c, 0, 0, 0, (byte)0x87, 0, 0, 0x20, 0x0b, 0, 0, 0, 0});
        // DSDB: root node block, tree levels, record count, node count, page size
        file.position(4 + DSDB_OFFSET).putInt(2).putInt(0).putInt(records.size()).putInt(1).putInt(0x1000);
        // The leaf header is followed directly by the records, which must all fit in the 4096-byte
        // leaf block.
        file.position(4 + LEAF_OFFSET).putInt(0).putInt(records.size());
        for (byte[] record : records) {
            file.put(record);
        }
        // The allocator: block addresses (offset | log2 size), the table of contents and the free lists.
        file.position(4 + ROOT_OFFSET).putInt(3).putInt(0).putInt(ROOT_OFFSET | 11).putInt(DSDB_OFFSET | 5).putInt(LEAF_OFFSET | 12);
        // Leaves the address table zero-filled to 256 slots, 3 used plus 253.
        file.position(file.position() + 253 * 4);
        // One table of contents entry: the 4-character name DSDB and block number 1, which is the
        // DSDB address above.
        file.putInt(1).put((byte)4).put("DSDB".getBytes(StandardCharsets.US_ASCII)).putInt(1);
        List<List<Integer>> free = new ArrayList<>();
        // One free list per size exponent 0 to 31, each written as a count followed by the
        // offsets.
        for (int i = 0; i < 32; i++) {
            free.add(new ArrayList<>());
        }
        collectFree(0, 31, free);
        for (List<Integer> offsets : free) {
            file.putInt(offsets.size());
            offsets.forEach(file::putInt);
        }
        return file.array();
    }

    /**
     * Lists the free buddy blocks of size 2^log below offset; the used blocks are the header, the
     * DSDB block, the allocator block and the leaf.
     */
    private static void collectFree(long offset, int log, List<List<Integer>> free) {
        long[][] used = {{HEADER_BLOCK, 32}, {DSDB_OFFSET, 32}, {ROOT_OFFSET, 2048}, {LEAF_OFFSET, 4096}};
        long end = offset + (1L << log);
        boolean overlaps = false;
        for (long[] block : used) {
            // A used block that exactly fills this buddy is neither free nor split.
            if (block[0] == offset && block[1] == 1L << log) {
                return;
            }
            overlaps |= block[0] < end && block[0] + block[1] > offset;
        }
        // A block that touches no used block is free as a whole; otherwise both halves are
        // examined. Starting from offset 0 at size 2^31, this yields free blocks at 64, 128, 256,
        // 512 and 1024, then at 8192 and at every power of two up to 2^30, one per size.
        if (!overlaps) {
            free.get(log).add((int)offset);
        } else {
            collectFree(offset, log - 1, free);
            collectFree(offset + (1L << (log - 1)), log - 1, free);
        }
    }

    private static byte[] blob(byte[] data) {
        // 4-byte big-endian length, then the data.
        return ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array();
    }

    private static byte[] record(String name, StructureId structureId, String type, byte[] value) {
        // Name length in UTF-16 units, the UTF-16BE name, the 4-byte structure code, the 4-byte
        // type and the value; 12 counts the three fixed fields.
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_16BE);
        return ByteBuffer.allocate(12 + nameBytes.length + value.length).putInt(name.length()).put(nameBytes)
                .put(structureId.getCodeBytes()).put(type.getBytes(StandardCharsets.US_ASCII)).put(value).array();
    }

    private static String sortKey(byte[] record) {
        // Reads back the name and the structure code at the offsets that record wrote them.
        int length = ByteBuffer.wrap(record).getInt();
        return new String(Arrays.copyOfRange(record, 4, 4 + 2 * length), StandardCharsets.UTF_16BE).toLowerCase() + "\0" +
                new String(Arrays.copyOfRange(record, 4 + 2 * length, 8 + 2 * length), StandardCharsets.US_ASCII);
    }
}
