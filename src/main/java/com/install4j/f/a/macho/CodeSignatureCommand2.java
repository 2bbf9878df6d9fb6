/*
 * Load command that records where a code signature lies in the file as a 32-bit offset and size,
 * and reads and writes only those two fields.
 */
package com.install4j.f.a.macho;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CodeSignatureCommand2 extends LinkEditDataCommand {

    public CodeSignatureCommand2(int cmd) {
        super(cmd);
    }

    /**
     * A new LC_CODE_SIGNATURE command for a signature of the given size at the given offset.
     */
    public CodeSignatureCommand2(int dataOff, int dataSize) {
        super(0x1d);
        // Sixteen bytes is four four-byte words: cmd, cmdsize and the two fields set below; read
        // and write here handle only the last two.
        setCmdSize(16);
        setDataOff(dataOff);
        setDataSize(dataSize);
    }

    @Override
    public void read(ByteBuffer buf, boolean ignoreUnsupportedLoadCommands) throws IOException {
        setDataOff(buf.getInt());
        setDataSize(buf.getInt());
    }

    @Override
    public void write(ByteBuffer buf, boolean ignoreUnsupportedLoadCommands) throws IOException {
        buf.putInt(getDataOff());
        buf.putInt(getDataSize());
    }
}
