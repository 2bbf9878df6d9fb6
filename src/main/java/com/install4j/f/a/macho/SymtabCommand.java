/*
 * Holds the four fields of the symbol table load command: symbol offset, symbol count, string
 * table offset and string table size. read consumes them and write emits them in that same order.
 * The getters have no matching setters, so a write reproduces what was read.
 */
package com.install4j.f.a.macho;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SymtabCommand extends LoadCommand {

    /**
     * Six four-byte words: cmd, cmdsize and the four fields below, so 6 × 4 = 24.
     */
    public static final int CMD_SIZE = 24;

    private int symOff;
    private int symCount;
    private int strOff;
    private int strSize;

    public SymtabCommand(int cmd) {
        super(cmd);
    }

    @Override
    public void read(ByteBuffer buf, boolean ignoreUnsupportedLoadCommands) throws IOException {
        symOff = buf.getInt();
        symCount = buf.getInt();
        strOff = buf.getInt();
        strSize = buf.getInt();
    }

    @Override
    public void write(ByteBuffer buf, boolean ignoreUnsupportedLoadCommands) throws IOException {
        buf.putInt(symOff);
        buf.putInt(symCount);
        buf.putInt(strOff);
        buf.putInt(strSize);
    }

    public int getSymOff() {
        return symOff;
    }

    public int getSymCount() {
        return symCount;
    }

    public int getStrOff() {
        return strOff;
    }

    public int getStrSize() {
        return strSize;
    }

    @Override
    public String toString() {
        return "SymtabCommand{" +
                "symoff=" + symOff + ", " +
                "nsyms=" + symCount + ", " +
                "stroff=" + strOff + ", " +
                "strsize=" + strSize +
                "}";
    }
}
