/*
 * Loads a Mach-O file fully into memory and splits it into slices: one per architecture of a
 * universal file, or one for a whole thin file. Each slice is edited through a MachOBuffer, which
 * may replace the slice's buffer, so the buffer is handed back with setBuffer. write then rebuilds
 * the fat header and lays the slices out again. forEachSlice runs this whole sequence for one
 * file.
 */
package com.install4j.f.a.macho;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A thin or universal Mach-O file held in memory. Slices can be replaced and the file written
 * back; universal slices are laid out again at their alignment.
 */
public class MachOFile implements AutoCloseable {
    /**
     * Read in the default big-endian order of ByteBuffer.wrap, matching the big-endian fat header.
     */
    private static final int FAT_MAGIC = 0xcafebabe;

    private final File file;
    private final boolean universal;
    private final List<MachOSlice> slices = new ArrayList<>();

    public MachOFile(File file) throws IOException {
        this.file = file;
        ByteBuffer content = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        // Fewer than 8 bytes cannot hold the magic and the slice count.
        if (content.limit() < 8) {
            throw new MachOBuffer.MachOFormatException(file);
        }
        universal = content.getInt(0) == FAT_MAGIC;
        if (universal) {
            int count = content.getInt(4);
            for (int i = 0; i < count; i++) {
                // Each fat_arch entry is 20 bytes: cputype, cpusubtype, offset, size and align.
                int entry = 8 + i * 20;
                int offset = content.getInt(entry + 8);
                int size = content.getInt(entry + 12);
                // Each slice is copied into its own buffer, so resizing one does not affect the
                // others.
                ByteBuffer slice = ByteBuffer.allocate(size).put(content.slice(offset, size));
                slices.add(new MachOSlice(content.getInt(entry), content.getInt(entry + 4), content.getInt(entry + 16), slice));
            }
        } else {
            // A thin file becomes one slice over the whole content, with zero type and alignment,
            // which write does not use.
            slices.add(new MachOSlice(0, 0, 0, content));
        }
    }

    public boolean isUniversal() {
        return universal;
    }

    public List<MachOSlice> getSlices() {
        return slices;
    }

    public void write() throws IOException {
        ByteBuffer out;
        if (universal) {
            // Slices start after the 8-byte header plus 20 bytes per entry, and each offset is
            // rounded up to 2^align. Example: with align 14, the first slice starts at 16384; if
            // it holds 50000 bytes, the second starts at 81920.
            int position = 8 + slices.size() * 20;
            List<Integer> offsets = new ArrayList<>();
            for (MachOSlice slice : slices) {
                int alignment = 1 << slice.align;
                position = (position + alignment - 1) / alignment * alignment;
                offsets.add(position);
                // Capacity, not limit, is the slice length, so bytes added by grow or addSection
                // are counted.
                position += slice.buffer.capacity();
            }
            out = ByteBuffer.allocate(position);
            out.putInt(FAT_MAGIC).putInt(slices.size());
            for (int i = 0; i < slices.size(); i++) {
                MachOSlice slice = slices.get(i);
                out.putInt(slice.cpuType).putInt(slice.cpuSubType).putInt(offsets.get(i)).putInt(slice.buffer.capacity()).putInt(slice.align);
            }
            for (int i = 0; i < slices.size(); i++) {
                // This absolute bulk put copies each slice from index 0, whatever its buffer's
                // position.
                out.put(offsets.get(i), slices.get(i).buffer, 0, slices.get(i).buffer.capacity());
            }
        } else {
            // A thin file is written straight from its buffer's backing array.
            out = slices.getFirst().buffer;
        }
        Files.write(file.toPath(), out.array());
    }

    @Override
    public void close() {
    }

    /**
     * Runs the action on every slice and writes the file.
     */
    public static void forEachSlice(File file, SliceAction action) throws IOException {
        try (MachOFile machOFile = new MachOFile(file)) {
            for (MachOSlice slice : machOFile.getSlices()) {
                // Wrapping the slice parses its header and load commands.
                MachOBuffer machOBuffer = new MachOBuffer(slice.getBuffer());
                action.process(machOBuffer);
                // The MachOBuffer may have swapped its buffer, so the slice takes the current one
                // back before writing.
                slice.setBuffer(machOBuffer.getBuffer());
            }
            // If the action throws for any slice, nothing is written.
            machOFile.write();
        }
    }

    /**
     * Runs the rewriter on every slice and writes the file; other exceptions than IOException
     * come out as IOException.
     */
    public static void rewrite(File file, Rewriter rewriter) throws IOException {
        forEachSlice(file, machOBuffer -> {
            try {
                rewriter.rewrite(machOBuffer);
            } catch (IOException | RuntimeException e) {
                // IOException and unchecked exceptions pass through unchanged; only other checked
                // exceptions are wrapped.
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
    }

    /**
     * Unlike SliceAction, a Rewriter may throw any exception.
     */
    public interface Rewriter {
        void rewrite(MachOBuffer machOBuffer) throws Exception;
    }

    public interface SliceAction {
        void process(MachOBuffer machOBuffer) throws IOException;
    }

    public static class MachOSlice {
        private final int cpuType;
        private final int cpuSubType;
        /**
         * Exponent from the fat entry; write aligns this slice's offset to 1 << align.
         */
        private final int align;
        private ByteBuffer buffer;

        MachOSlice(int cpuType, int cpuSubType, int align, ByteBuffer buffer) {
            this.cpuType = cpuType;
            this.cpuSubType = cpuSubType;
            this.align = align;
            this.buffer = buffer;
        }

        /**
         * The whole slice, little-endian, positioned at 0.
         */
        public ByteBuffer getBuffer() {
            // ByteBuffer.order changes the stored buffer itself, so the slice keeps little-endian
            // order afterwards.
            return buffer.limit(buffer.capacity()).position(0).order(ByteOrder.LITTLE_ENDIAN);
        }

        public void setBuffer(ByteBuffer buffer) {
            this.buffer = buffer;
        }
    }
}
