/*
 * Base of the parsed load commands. MachOBuffer creates one per cmd value, sets cmdSize from the
 * command header, and then calls read with the buffer positioned just past the 8-byte header.
 */
package com.install4j.f.a.macho;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A Mach-O load command. read and write handle the fields after the 8-byte cmd and cmdsize header.
 */
public abstract class LoadCommand {
    private final int cmd;
    private int cmdSize;

    public LoadCommand(int cmd) {
        this.cmd = cmd;
    }

    public int getCmd() {
        return cmd;
    }

    public int getCmdSize() {
        return cmdSize;
    }

    public void setCmdSize(int cmdSize) {
        this.cmdSize = cmdSize;
    }

    public abstract void read(ByteBuffer buf, boolean ignoreUnsupportedLoadCommands) throws IOException;

    public abstract void write(ByteBuffer buf, boolean ignoreUnsupportedLoadCommands) throws IOException;
}
