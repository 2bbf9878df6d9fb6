/*
 * Shared base for segment load commands: holds the 16-byte segment name that subclasses read into,
 * and declares the size and offset accessors they implement.
 */
package com.install4j.f.a.macho;

import java.nio.charset.StandardCharsets;

public abstract class AbstractSegmentCommand extends LoadCommand {

    protected byte[] segName = new byte[16];

    public AbstractSegmentCommand(int cmd) {
        super(cmd);
    }

    public String getSegName() {
        // Stops at the first zero byte, or after all 16 bytes if there is none.
        int i = 0;
        while (i < segName.length && segName[i] != 0) {
            i++;
        }
        return new String(segName, 0, i, StandardCharsets.UTF_8);
    }

    public abstract long getVmSize();
    public abstract void setVmSize(long ciSize);

    public abstract long getFileSize();
    public abstract void setFileSize(long ciSize);

    public abstract long getFileOff();
}
