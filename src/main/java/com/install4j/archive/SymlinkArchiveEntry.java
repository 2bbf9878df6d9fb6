/*
 * Entry for a symbolic link whose target string is stored as given. CpioArchive writes that target
 * as the entry's data, with mode 0777.
 */
package com.install4j.archive;

/**
 * A symbolic link; it carries its target and no data.
 */
public class SymlinkArchiveEntry extends ArchiveEntry {
    private final String linkTarget;

    public SymlinkArchiveEntry(String name, int mode, String linkTarget) {
        super(name, mode);
        this.linkTarget = linkTarget;
    }

    public String getLinkTarget() {
        return linkTarget;
    }

    @Override
    public ArchiveEntry copy() {
        return new SymlinkArchiveEntry(getName(), getMode(), linkTarget);
    }
}
