/*
 * Lets styling code read an image's entries and add new ones, such as a .DS_Store, to its root.
 */
package com.install4j.archive.dmg.image;

import com.install4j.archive.ArchiveEntry;

import java.io.IOException;
import java.util.Collection;

/**
 * An archive that becomes a disk image, so that Finder styling can be added to its root.
 */
public interface DmgArchiveOutput {
    boolean addEntry(ArchiveEntry entry) throws IOException, InterruptedException;

    Collection<ArchiveEntry> getEntries();
}
