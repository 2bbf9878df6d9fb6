/*
 * Base for load commands that point at a region of the file through a 32-bit data offset and size;
 * subclasses such as CodeSignatureCommand2 serialize the two fields in their read and write
 * methods.
 */
package com.install4j.f.a.macho;

public abstract class LinkEditDataCommand extends LoadCommand {
    
    private int dataOff;
    private int dataSize;

    public LinkEditDataCommand(int cmd) {
        super(cmd);
    }

    public int getDataOff() {
        return dataOff;
    }

    public void setDataOff(int dataOff) {
        this.dataOff = dataOff;
    }

    public int getDataSize() {
        return dataSize;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    
}
