/*
 * Pairs an archive path with a File on disk, which supplies the entry's data and decides whether
 * the entry is a directory. Writers such as CpioArchive read the File only when they write the
 * entry, so it must still exist at that point.
 */
package com.install4j.archive;

import java.io.File;

/**
 * An entry backed by a file. A directory as file makes it a directory entry.
 */
public class ArchiveEntry2 extends ArchiveEntry {
    private File file;

    /**
     * Directories get mode 0755, files 0644.
     */
    public ArchiveEntry2(String name, File file) {
        this(name, file.isDirectory() ? 0755 : 0644, file);
    }

    public ArchiveEntry2(String name, int mode, File file) {
        super(name, mode);
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getFileName() {
        return file.getName();
    }

    /**
     * A null file counts as a regular file here, whereas getFileName would throw a
     * NullPointerException.
     */
    public boolean isDirectory() {
        return file != null && file.isDirectory();
    }

    /**
     * Directory names end with '/' in tar archives.
     */
    @Override
    public void prepareForTar() {
        super.prepareForTar();
        if (isDirectory() && !getName().endsWith("/")) {
            setName(getName() + "/");
        }
    }

    @Override
    public ArchiveEntry copy() {
        // The copy refers to the same File, so renaming it leaves this entry's name alone.
        return new ArchiveEntry2(getName(), getMode(), file);
    }
}
