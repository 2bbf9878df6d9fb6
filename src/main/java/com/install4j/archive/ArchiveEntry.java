/*
 * Base of all archive entries: a mutable path and a fixed mode. Writers normalize the path with
 * the prepare methods before storing an entry, and use copy when they need to rename it without
 * touching the original.
 */
package com.install4j.archive;

/**
 * An entry of an archive: its path inside the archive and its Unix mode.
 */
public abstract class ArchiveEntry {
    private String name;
    private final int mode;

    protected ArchiveEntry(String name, int mode) {
        this.name = name;
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Tar paths use '/' only.
     */
    public void prepareForTar() {
        name = name.replace('\\', '/');
    }

    /**
     * RPM paths are absolute and have no trailing slash, e.g. "opt/app/" becomes "/opt/app".
     */
    public void prepareForRpm() {
        // This call goes to the overridable method, so an ArchiveEntry2 directory first gains a
        // trailing '/', which the last step strips again.
        prepareForTar();
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        // The length check keeps a lone "/" as it is; an empty name has already become "/" by this
        // point.
        if (name.length() > 1 && name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
    }

    public abstract ArchiveEntry copy();

    @Override
    public String toString() {
        return name;
    }
}
