/*
 * Reads and writes a 64-bit segment load command. read consumes the name and the fixed fields in
 * layout order, and for the __TEXT segment only it parses the section headers that follow into
 * sections, so that findSection can locate a section by name. write emits the name and fixed
 * fields in the same order as read. Size and flag setters let callers adjust the segment before it
 * is written back.
 */
package com.install4j.f.a.macho;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Segment64Command extends AbstractSegmentCommand {

    public static final String TEXT_SEGMENT_NAME = "__TEXT";

    private long vmAddr;
    private long vmSize;
    private long fileOff;
    private long fileSize;
    private int maxProt;
    private int initProt;
    /**
     * Holds the count as read; write outputs it unchanged, however many headers sections holds.
     */
    private int sectionCount;
    private int flags;

    /**
     * Filled by read only for __TEXT; it stays empty for every other segment.
     */
    private final List<SectionHeader> sections = new ArrayList<>();

    public Segment64Command(int cmd) {
        super(cmd);
    }

    @Override
    public void read(ByteBuffer buf, boolean ignoreUnsupportedLoadCommands) throws IOException {
        // Reads exactly 16 bytes because segName has that length; multi-byte fields use whatever
        // byte order the caller set on buf.
        buf.get(segName);
        vmAddr = buf.getLong();
        vmSize = buf.getLong();
        fileOff = buf.getLong();
        fileSize = buf.getLong();
        maxProt = buf.getInt();
        initProt = buf.getInt();
        sectionCount = buf.getInt();
        flags = buf.getInt();
        // For other segments, or when the count is zero, the section headers are not consumed and
        // the buffer stays at the first one.
        if (sectionCount > 0 && TEXT_SEGMENT_NAME.equals(getSegName())) {
            for (int i = 0; i < sectionCount; i++) {
                sections.add(new SectionHeader(buf));
            }
        }
    }

    @Override
    public void write(ByteBuffer buf, boolean ignoreUnsupportedLoadCommands) throws IOException {
        buf.put(segName);
        buf.putLong(vmAddr);
        buf.putLong(vmSize);
        buf.putLong(fileOff);
        buf.putLong(fileSize);
        buf.putInt(maxProt);
        buf.putInt(initProt);
        buf.putInt(sectionCount);
        buf.putInt(flags);
    }

    public SectionHeader findSection(String sectionName) {
        // Pads or truncates the UTF-8 name to 16 bytes so it can be compared with the raw field.
        // For example, "__text" becomes its 6 bytes followed by 10 zeros, and it matches only if
        // the stored name has zeros in all the remaining bytes.
        byte[] expectedBytes = Arrays.copyOf(sectionName.getBytes(StandardCharsets.UTF_8), SectionHeader.NAME_LENGTH);
        for (SectionHeader section : sections) {
            if (Arrays.equals(section.sectName, expectedBytes)) {
                return section;
            }
        }
        // Also reached for every name when the segment is not __TEXT, because sections is then
        // empty.
        return null;
    }

    @Override
    public long getVmSize() {
        return vmSize;
    }

    @Override
    public void setVmSize(long vmSize) {
        this.vmSize = vmSize;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public long getFileOff() {
        return fileOff;
    }

    @Override
    public void setFileSize(long size) {
        this.fileSize = size;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public String toString() {
        return "Segment64Command{" +
                "segmentName=" + getSegName() + ", " +
                "vmaddr=" + vmAddr + ", " +
                "vmsize=" + vmSize + ", " +
                "fileoff=" + fileOff + ", " +
                "filesize=" + fileSize + ", " +
                "maxprot=" + maxProt + ", " +
                "initprot=" + initProt + ", " +
                "nsects=" + sectionCount + ", " +
                "flags=" + flags +
                "}";
    }

    /**
     * One section entry as laid out after the segment command: two 16-byte names, two longs and
     * eight ints, 80 bytes in all; only size and offset are exposed.
     */
    public static class SectionHeader {

        private static final int NAME_LENGTH = 16;

        private final byte[] sectName = new byte[NAME_LENGTH];
        private final byte[] segName = new byte[NAME_LENGTH];
        private final long addr;
        private final long size;
        private final int offset;
        private final int align;
        private final int reloff;
        private final int nreloc;
        private final int flags;
        private final int reserved1;
        private final int reserved2;
        private final int reserved3;

        /**
         * Advances buf by 80 bytes, reading the fields in layout order.
         */
        public SectionHeader(ByteBuffer buf) {
            buf.get(sectName);
            buf.get(segName);
            addr = buf.getLong();
            size = buf.getLong();
            offset = buf.getInt();
            align = buf.getInt();
            reloff = buf.getInt();
            nreloc = buf.getInt();
            flags = buf.getInt();
            reserved1 = buf.getInt();
            reserved2 = buf.getInt();
            reserved3 = buf.getInt();
        }

        public long getSize() {
            return size;
        }

        public int getOffset() {
            return offset;
        }
    }

}
