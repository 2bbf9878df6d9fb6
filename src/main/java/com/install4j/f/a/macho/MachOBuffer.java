/*
 * Parses and edits one 64-bit little-endian Mach-O image held in a ByteBuffer. readCommands walks
 * the load commands after the 32-byte header and fills two parallel lists, commands and offsets,
 * whose entries at the same index describe one command and its file position. Some edits change
 * the bytes directly (addSection, removeCodeSignature, setMinimumOsVersion). Others change parsed
 * commands and sizeOfCommands, which reach the buffer only when writeHeaders runs. stripSignature,
 * addSection and grow replace the buffer, so callers must fetch it again with getBuffer
 * afterwards.
 */
package com.install4j.f.a.macho;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * One 64-bit Mach-O image in memory. Known load commands are parsed and written back by
 * writeHeaders; the bytes of all other commands and of section headers stay where they are.
 */
public class MachOBuffer {
    /**
     * The constant is compared with an int read in little-endian order, so only images stored
     * little-endian pass the constructor check.
     */
    public static final int MH_MAGIC_64 = 0xfeedfacf;
    /**
     * Size of the 64-bit Mach header; the first load command starts right after it.
     */
    private static final int HEADER_SIZE = 32;
    private static final int MH_EXECUTE = 2;
    /**
     * This CPU type selects the 16 KiB page size for segment rounding; every other CPU type gets 4
     * KiB.
     */
    private static final int CPU_TYPE_ARM64 = 0x0100000c;
    private static final int LC_SYMTAB = 0x2;
    private static final int LC_SEGMENT_64 = 0x19;
    private static final int LC_UUID = 0x1b;
    private static final int LC_CODE_SIGNATURE = 0x1d;
    private static final int LC_VERSION_MIN_MACOSX = 0x24;
    private static final int LC_BUILD_VERSION = 0x32;
    private static final String LINKEDIT_SEGMENT_NAME = "__LINKEDIT";

    private ByteBuffer buffer;
    private final int cpuType;
    private final int fileType;
    /**
     * Byte length of all load commands. It is kept in step with the list as commands are added or
     * removed, and is written to header offset 20.
     */
    private int sizeOfCommands;
    private final List<LoadCommand> commands = new ArrayList<>();
    /**
     * File offset of each command, at the same index as the command in commands.
     */
    private final List<Integer> offsets = new ArrayList<>();

    public MachOBuffer(ByteBuffer buffer) throws IOException {
        this.buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The limit is checked before any header read, so a short buffer fails with
        // MachOFormatException rather than an index exception.
        if (buffer.limit() < HEADER_SIZE || buffer.getInt(0) != MH_MAGIC_64) {
            throw new MachOFormatException("not a 64-bit Mach-O image");
        }
        // Header layout: cputype at 4, filetype at 12, ncmds at 16 (read in readCommands) and
        // sizeofcmds at 20.
        cpuType = buffer.getInt(4);
        fileType = buffer.getInt(12);
        sizeOfCommands = buffer.getInt(20);
        readCommands();
    }

    private void readCommands() throws IOException {
        // Clearing both lists first lets addSection parse the rewritten image again.
        commands.clear();
        offsets.clear();
        // The count is taken from the buffer on every call, so a count that addSection wrote into
        // the header decides how many commands are parsed.
        int commandCount = buffer.getInt(16);
        int offset = HEADER_SIZE;
        for (int i = 0; i < commandCount; i++) {
            int cmd = buffer.getInt(offset);
            LoadCommand command = switch (cmd) {
                case LC_SEGMENT_64 -> new Segment64Command(cmd);
                case LC_SYMTAB -> new SymtabCommand(cmd);
                case LC_UUID -> new UuidCommand(cmd);
                case LC_CODE_SIGNATURE -> new CodeSignatureCommand2(cmd);
                default -> new RawCommand(cmd);
            };
            command.setCmdSize(buffer.getInt(offset + 4));
            // Each parser starts just after cmd and cmdsize; RawCommand reads nothing, so its
            // bytes stay untouched.
            command.read(buffer.position(offset + 8), true);
            commands.add(command);
            offsets.add(offset);
            // The next command begins cmdSize bytes further on, whatever the parser consumed.
            offset += command.getCmdSize();
        }
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public boolean isMainExecutable() {
        return fileType == MH_EXECUTE;
    }

    /**
     * Writes the header fields and every parsed load command at its place.
     */
    public void writeHeaders() throws IOException {
        // An earlier operation may have left a shorter limit; absolute puts beyond the limit would
        // throw.
        buffer.limit(buffer.capacity());
        // Count and size come from the in-memory lists, so commands added or removed since parsing
        // reach the header here.
        buffer.putInt(16, commands.size());
        buffer.putInt(20, sizeOfCommands);
        for (int i = 0; i < commands.size(); i++) {
            LoadCommand command = commands.get(i);
            // RawCommand bytes are never rewritten; removeCodeSignature has already moved them
            // within the buffer.
            if (!(command instanceof RawCommand)) {
                buffer.position(offsets.get(i));
                buffer.putInt(command.getCmd());
                buffer.putInt(command.getCmdSize());
                command.write(buffer, true);
            }
        }
    }

    /**
     * Removes the code signature command and cuts the image where the signature began.
     */
    public void stripSignature() {
        for (LoadCommand command : commands) {
            if (command instanceof CodeSignatureCommand2 codeSignature) {
                // The signature data's file offset becomes the new file length, and everything
                // from it on is dropped.
                int end = codeSignature.getDataOff();
                removeCodeSignature();
                // Copies bytes 0 up to end into a new buffer of exactly that size. Its header
                // count and size still show the old values until writeHeaders runs.
                buffer = ByteBuffer.allocate(end).order(ByteOrder.LITTLE_ENDIAN).put(buffer.limit(end).position(0));
                // Shortens __LINKEDIT to the same end, changing only the parsed command until
                // writeHeaders writes it.
                setLinkEditEnd(end);
                return;
            }
        }
    }

    /**
     * Drops the code signature command; later commands move up to close the gap.
     */
    public void removeCodeSignature() {
        for (int i = 0; i < commands.size(); i++) {
            if (commands.get(i) instanceof CodeSignatureCommand2 command) {
                int offset = offsets.get(i);
                int size = command.getCmdSize();
                int end = HEADER_SIZE + sizeOfCommands;
                // Example: a 16-byte command at 0x500, with the command area ending at 0x600,
                // gives a 0xF0-byte tail; the tail is copied to 0x500 and zeros fill 0x5F0 up to
                // 0x600.
                byte[] tail = new byte[end - offset - size];
                buffer.limit(buffer.capacity()).position(offset + size);
                buffer.get(tail).position(offset);
                buffer.put(tail).put(new byte[size]);
                commands.remove(i);
                offsets.remove(i);
                // Later commands moved up by size, so their recorded offsets must too, or
                // writeHeaders would write them at their old places.
                for (int j = i; j < offsets.size(); j++) {
                    offsets.set(j, offsets.get(j) - size);
                }
                sizeOfCommands -= size;
                return;
            }
        }
    }

    /**
     * Appends the command after the last one. The space up to the first section must be free.
     */
    public void addLoadCommand(LoadCommand command) throws IOException {
        int offset = HEADER_SIZE + sizeOfCommands;
        // The command's cmdSize must already be set. The bytes it will occupy must be zero,
        // meaning unused padding.
        for (int i = offset; i < offset + command.getCmdSize(); i++) {
            if (buffer.get(i) != 0) {
                throw new MachOFormatException("no room for another load command");
            }
        }
        // The command is only recorded here; its bytes and the new count reach the buffer on the
        // next writeHeaders.
        commands.add(command);
        offsets.add(offset);
        sizeOfCommands += command.getCmdSize();
    }

    /**
     * Adds a read-only segment with one section, both called name, holding data. It is placed
     * before __LINKEDIT, which moves up by the page-aligned data size together with every offset
     * into it; the load commands from __LINKEDIT on move down to make room for the new command.
     */
    public void addSection(String name, byte[] data) throws IOException {
        int linkEditIndex = -1;
        // The scan does not stop at a match, so the last __LINKEDIT segment wins.
        for (int i = 0; i < commands.size(); i++) {
            if (commands.get(i) instanceof Segment64Command segment && LINKEDIT_SEGMENT_NAME.equals(segment.getSegName())) {
                linkEditIndex = i;
            }
        }
        if (linkEditIndex < 0) {
            throw new MachOFormatException("no " + LINKEDIT_SEGMENT_NAME + " segment");
        }
        // One segment_command_64 of 72 bytes plus one section_64 header of 80 bytes, the layout
        // built below.
        int commandSize = 72 + 80;
        int commandsEnd = HEADER_SIZE + sizeOfCommands;
        // The bytes after the last command must be zero padding, because every command from
        // __LINKEDIT on moves down by commandSize into that space.
        for (int i = commandsEnd; i < commandsEnd + commandSize; i++) {
            if (buffer.get(i) != 0) {
                throw new MachOFormatException("no room for another load command");
            }
        }
        int linkEditCommand = offsets.get(linkEditIndex);
        // These are raw segment fields of the __LINKEDIT command: fileoff at 40 and vmaddr at 24.
        long linkEditOffset = buffer.getLong(linkEditCommand + 40);
        long linkEditAddress = buffer.getLong(linkEditCommand + 24);
        long pageSize = cpuType == CPU_TYPE_ARM64 ? 0x4000 : 0x1000;
        // Data length rounded up to whole pages: 100 bytes on x86_64 give 0x1000, and 0x4001 bytes
        // on arm64 give 0x8000.
        int shift = (int)((data.length + pageSize - 1) / pageSize * pageSize);

        buffer.putLong(linkEditCommand + 24, linkEditAddress + shift);
        buffer.putLong(linkEditCommand + 40, linkEditOffset + shift);
        // This runs while offsets still hold the command positions from before the move below.
        for (int offset : offsets) {
            int[] fields = switch (buffer.getInt(offset)) {
                case LC_SYMTAB -> new int[] {8, 16};
                case 0xb -> new int[] {32, 40, 48, 56, 64, 72}; // LC_DYSYMTAB
                case 0x22, 0x80000022 -> new int[] {8, 16, 24, 32, 40}; // LC_DYLD_INFO(_ONLY)
                case LC_CODE_SIGNATURE, 0x1e, 0x26, 0x29, 0x2b, 0x2e, 0x80000033, 0x80000034 -> new int[] {8}; // linkedit data
                default -> new int[0];
            };
            for (int field : fields) {
                int value = buffer.getInt(offset + field);
                // The compare is unsigned. Values below the old __LINKEDIT offset, such as a zero
                // for an absent table, stay as they are.
                if (Integer.toUnsignedLong(value) >= linkEditOffset) {
                    buffer.putInt(offset + field, value + shift);
                }
            }
        }

        // Everything from the __LINKEDIT command to the end of the command area, which is put back
        // after the new command.
        byte[] moved = new byte[commandsEnd - linkEditCommand];
        buffer.limit(buffer.capacity()).position(linkEditCommand);
        buffer.get(moved);
        ByteBuffer command = ByteBuffer.allocate(commandSize).order(ByteOrder.LITTLE_ENDIAN);
        // Names are cut or zero-padded to the 16-byte name fields.
        byte[] nameBytes = Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 16);
        // The new segment takes the old __LINKEDIT address and file offset, with vmsize and
        // filesize both equal to shift. The four ints are maxprot, initprot, nsects and flags.
        command.putInt(LC_SEGMENT_64).putInt(commandSize).put(nameBytes).putLong(linkEditAddress).putLong(shift).putLong(linkEditOffset).putLong(shift)
                .putInt(1).putInt(1).putInt(1).putInt(0);
        // Section header fields: sectname, segname, addr, size and offset. The remaining 28 bytes
        // stay zero because allocate zero-fills.
        command.put(nameBytes).put(nameBytes).putLong(linkEditAddress).putLong(data.length).putInt((int)linkEditOffset);
        buffer.position(linkEditCommand);
        // The new command takes the old place of the __LINKEDIT command, and the moved bytes
        // follow it, 152 bytes further down.
        buffer.put(command.array()).put(moved);
        // The buffer's count must be updated before readCommands, which reads it from there.
        buffer.putInt(16, commands.size() + 1);
        sizeOfCommands += commandSize;
        buffer.putInt(20, sizeOfCommands);

        // Copies the image up to the old __LINKEDIT offset, then data, then skips to the shifted
        // offset and copies the rest; the gap after data stays zero.
        ByteBuffer grown = ByteBuffer.allocate(buffer.capacity() + shift).order(ByteOrder.LITTLE_ENDIAN);
        grown.put(buffer.limit((int)linkEditOffset).position(0)).put(data).position((int)linkEditOffset + shift);
        grown.put(buffer.limit(buffer.capacity()).position((int)linkEditOffset));
        buffer = grown.position(0);
        // Parsing again rebuilds commands and offsets from the rewritten bytes.
        readCommands();
    }

    /**
     * Lets the __LINKEDIT segment end at the given file offset.
     */
    public void setLinkEditEnd(long end) {
        for (LoadCommand command : commands) {
            if (command instanceof Segment64Command segment && LINKEDIT_SEGMENT_NAME.equals(segment.getSegName())) {
                long pageSize = cpuType == CPU_TYPE_ARM64 ? 0x4000 : 0x1000;
                // Example on x86_64: a file size of 0x1801 gives a vmsize of 0x2000. Only the
                // parsed command changes until writeHeaders runs.
                segment.setFileSize(end - segment.getFileOff());
                segment.setVmSize((segment.getFileSize() + pageSize - 1) / pageSize * pageSize);
            }
        }
    }

    /**
     * Appends the given number of zero bytes.
     */
    public void grow(int length) {
        // The added bytes are zero because allocate zero-fills, and the old content keeps its
        // offsets.
        ByteBuffer grown = ByteBuffer.allocate(buffer.capacity() + length).order(ByteOrder.LITTLE_ENDIAN);
        grown.put(buffer.limit(buffer.capacity()).position(0));
        buffer = grown.position(0);
    }

    public void setPosition(int position) {
        // The limit is widened to capacity first, so any offset inside the image is accepted.
        buffer.limit(buffer.capacity()).position(position);
    }

    public void write(byte[] bytes) {
        // Writes at the position given to setPosition and advances it; writing past capacity makes
        // put throw BufferOverflowException.
        buffer.put(bytes);
    }

    /**
     * The __TEXT segment, whose range the code directory records as the executable segment.
     */
    public Optional<Segment64Command> findExecSegment() {
        return commands.stream().filter(c -> c instanceof Segment64Command s && Segment64Command.TEXT_SEGMENT_NAME.equals(s.getSegName()))
                .map(c -> (Segment64Command) c).findFirst();
    }

    /**
     * Raises the minimum OS version of the build version or version-min command, e.g. 0xa0900
     * for 10.9.0; a higher version is kept.
     */
    public void setMinimumOsVersion(int version) {
        for (int i = 0; i < commands.size(); i++) {
            int cmd = commands.get(i).getCmd();
            // The version field sits at 12 in a build-version command (after cmd, cmdsize and
            // platform) and at 8 in a version-min command. The offset is computed for every
            // command but used only for these two.
            int fieldOffset = offsets.get(i) + (cmd == LC_BUILD_VERSION ? 12 : 8);
            // The compare is unsigned, so only a lower existing version is replaced.
            if ((cmd == LC_BUILD_VERSION || cmd == LC_VERSION_MIN_MACOSX) && Integer.compareUnsigned(buffer.getInt(fieldOffset), version) < 0) {
                buffer.putInt(fieldOffset, version);
            }
        }
    }

    public byte[] getEmbeddedInfoPlist() {
        // The section is copied out by its file offset and size; null when findInfoPlistSection
        // finds nothing.
        Segment64Command.SectionHeader section = findInfoPlistSection();
        if (section == null) {
            return null;
        }
        byte[] plist = new byte[(int) section.getSize()];
        buffer.limit(buffer.capacity()).position(section.getOffset());
        buffer.get(plist);
        return plist;
    }

    /**
     * Overwrites the embedded plist with one of the same length.
     */
    public void setEmbeddedInfoPlist(byte[] plist) {
        // The section must exist, and a longer plist would overwrite the bytes after it.
        setPosition(findInfoPlistSection().getOffset());
        write(plist);
    }

    private Segment64Command.SectionHeader findInfoPlistSection() {
        // Null both when no __TEXT segment exists and when findSection yields null, since map
        // turns a null result into an empty Optional.
        return findExecSegment().map(segment -> segment.findSection("__info_plist")).orElse(null);
    }

    /**
     * A load command that is kept as bytes in the buffer.
     */
    private static class RawCommand extends LoadCommand {
        RawCommand(int cmd) {
            super(cmd);
        }

        /**
         * The bytes stay in the buffer unparsed, which is also why writeHeaders skips this type.
         */
        @Override
        public void read(ByteBuffer buf, boolean ignoreUnsupportedLoadCommands) {
        }

        @Override
        public void write(ByteBuffer buf, boolean ignoreUnsupportedLoadCommands) {
        }
    }

    /**
     * Extends IOException, so format errors pass through the same throws clauses as read failures.
     */
    public static class MachOFormatException extends IOException {
        public MachOFormatException(String message) {
            super(message);
        }

        public MachOFormatException(File file) {
            super(file + " is not a Mach-O file");
        }
    }
}
