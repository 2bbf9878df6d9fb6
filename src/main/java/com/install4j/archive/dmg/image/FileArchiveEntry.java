/*
 * Extends a file entry with a magic-header flag that is only stored here and read back by callers.
 */
package com.install4j.archive.dmg.image;

import com.install4j.archive.ArchiveEntry;
import com.install4j.archive.ArchiveEntry2;

import java.io.File;

/**
 * A top-level file of a disk image. A file with a magic header is marked so.
 */
public class FileArchiveEntry extends ArchiveEntry2 {
    private boolean magicHeader;

    public FileArchiveEntry(String name, int mode, File file) {
        super(name, mode, file);
    }

    public boolean isMagicHeader() {
        return magicHeader;
    }

    public void setMagicHeader(boolean magicHeader) {
        this.magicHeader = magicHeader;
    }

    @Override
    public ArchiveEntry copy() {
        // The flag is set after construction, so copy carries it over explicitly; otherwise copies
        // would lose it.
        FileArchiveEntry entry = new FileArchiveEntry(getName(), getMode(), getFile());
        entry.setMagicHeader(magicHeader);
        return entry;
    }
}
