/*
 * Carries the 16-byte UUID of a binary, which read and write copy verbatim, with a setter to
 * replace it before writing.
 */
package com.install4j.f.a.macho;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UuidCommand extends LoadCommand {

    private byte[] uuid = new byte[16];

    public UuidCommand(int cmd) {
        super(cmd);
    }

    @Override
    public void read(ByteBuffer buf, boolean ignoreUnsupportedLoadCommands) throws IOException {
        buf.get(uuid);
    }

    @Override
    public void write(ByteBuffer buf, boolean ignoreUnsupportedLoadCommands) throws IOException {
        buf.put(uuid);
    }

    /**
     * Stores the array reference itself; write emits its full length.
     */
    public void setUuid(byte[] uuid) {
        this.uuid = uuid;
    }
}
