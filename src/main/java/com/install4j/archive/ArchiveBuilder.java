/*
 * Base for archive writers. addEntry passes each entry through the optional transform, strips a
 * leading slash if configured, rejects names already taken, lets the entry processor see file
 * entries and sums their file sizes. Subclasses write everything in finish and call addProgress as
 * bytes go out; it turns written bytes into a fraction of that sum and checks for cancellation.
 * getFileTime picks entry timestamps from the fixed modification time and the build directory.
 * Transform, processor and times are read when addEntry or finish runs, so they must be set
 * beforehand.
 */
package com.install4j.archive;

import com.welneria.internal.util.ProgressRange;
import com.install4j.launcher.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the archive writers. Entries are collected by path in insertion order; subclasses write
 * them in finish.
 */
public abstract class ArchiveBuilder {
    /**
     * Not final: setProgress can replace the range, for example between phases.
     */
    protected ProgressRange progress;
    protected final ArchiveCallbacks.Monitor monitor;
    protected final Logger logger;
    /**
     * When set, wrapInputStream feeds every file through it and subclasses record it per entry.
     */
    protected MessageDigest digest;
    private final boolean stripLeadingSlash;
    /**
     * Keyed by entry name after slash stripping. Insertion order is kept, so entries are written
     * in the order they were added.
     */
    private final Map<String, ArchiveEntry> entries = new LinkedHashMap<>();
    private long modificationTime;
    private File buildDirectory;
    private EntryProcessor entryProcessor;
    private Transform transform;
    /**
     * Sum of the file sizes of accepted file entries, used as the divisor for progress.
     * Directories and file-less entries add nothing.
     */
    private long totalBytes;
    /**
     * Grows in addProgress as subclasses report bytes written.
     */
    private long bytesWritten;

    protected ArchiveBuilder(ProgressRange progress, ArchiveCallbacks.Monitor monitor, Logger logger, boolean stripLeadingSlash) {
        this.progress = progress;
        this.monitor = monitor;
        this.logger = logger;
        this.stripLeadingSlash = stripLeadingSlash;
    }

    /**
     * The transform runs first and may drop the entry, then the entry processor sees file entries.
     * Returns false if the entry was dropped or its path is already taken; the first entry for a
     * path stays.
     */
    public boolean addEntry(ArchiveEntry newEntry) throws IOException, InterruptedException {
        if (transform != null) {
            // The transform sees the name before slash stripping and may return a different entry
            // object.
            newEntry = transform.apply(newEntry);
            if (newEntry == null) {
                return false;
            }
        }
        // Stripping happens before the duplicate check, so "/a" and "a" count as the same path.
        if (stripLeadingSlash && newEntry.getName().startsWith("/")) {
            newEntry.setName(newEntry.getName().substring(1));
        }
        // A rejected duplicate is neither shown to the processor nor counted in totalBytes.
        if (entries.containsKey(newEntry.getName())) {
            return false;
        }
        // Only ArchiveEntry2 entries reach the processor, and always with a null source from here.
        if (newEntry instanceof ArchiveEntry2 fileEntry) {
            if (entryProcessor != null) {
                entryProcessor.process(fileEntry, null);
            }
            // A directory entry passes through the processor, but isFile is false, so its size is
            // not counted.
            if (fileEntry.getFile() != null && fileEntry.getFile().isFile()) {
                totalBytes += fileEntry.getFile().length();
            }
        }
        entries.put(newEntry.getName(), newEntry);
        return true;
    }

    public Collection<ArchiveEntry> getEntries() {
        // Live view of the map values in insertion order.
        return entries.values();
    }

    @Nullable
    public ArchiveEntry findEntry(String name) {
        return entries.get(name);
    }

    /**
     * Writes the collected entries; subclasses do the writing.
     */
    public void finish() throws IOException, InterruptedException {
    }

    /**
     * 0 means that entries keep the times of their files.
     */
    public void setModificationTime(long modificationTime) {
        this.modificationTime = modificationTime;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    /**
     * Set in a reproducible build: the files below the directory, which the build wrote, and
     * entries without a file take the modification time, even 0, not the time they were written.
     */
    public void setBuildDirectory(@Nullable File buildDirectory) {
        this.buildDirectory = buildDirectory;
    }

    public File getBuildDirectory() {
        return buildDirectory;
    }

    /**
     * Only compressing writers use the level.
     */
    public void setCompressionLevel(int compressionLevel) {
    }

    public void setProgress(ProgressRange progress) {
        this.progress = progress;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    public void setEntryProcessor(@Nullable EntryProcessor entryProcessor) {
        this.entryProcessor = entryProcessor;
    }

    public void setTransform(@Nullable Transform transform) {
        this.transform = transform;
    }

    protected InputStream wrapInputStream(InputStream in) {
        if (digest == null) {
            return in;
        }
        // One shared digest is reset for each file. Streams must therefore be read one at a time,
        // with the digest taken before the next wrap.
        digest.reset();
        return new DigestInputStream(in, digest);
    }

    /**
     * Does nothing here, so builders that never set digest record nothing.
     */
    protected void recordDigest(ArchiveEntry2 entry) {
    }

    /**
     * Counts written file bytes towards the progress range and stops when the monitor is canceled.
     */
    protected void addProgress(long bytes) throws InterruptedException {
        bytesWritten += bytes;
        // Progress is scaled against the bytes summed in addEntry: 30 of 120 bytes reports
        // progress.scale(0.25). With no counted files totalBytes is 0 and no update is sent, so
        // the float division never yields infinity or NaN.
        if (progress != null && totalBytes > 0) {
            logger.updateProgress(null, progress.scale((float) bytesWritten / totalBytes));
        }
        // Cancellation is checked on every call, even when there is no progress range.
        checkCanceled();
    }

    protected void checkCanceled() throws InterruptedException {
        if (monitor != null && monitor.isCanceled()) {
            throw new InterruptedException();
        }
    }

    protected void verbose(String message) {
        logger.verbose(message);
    }

    /**
     * The time of an entry's file; null stands for an entry without a file, such as a symlink.
     */
    public long getFileTime(@Nullable File file) {
        // A nonzero fixed time wins for every entry. Otherwise, in a reproducible build, build
        // files and file-less entries get 0. Outside one, a file-less entry gets the current time,
        // and a file keeps its own last-modified time.
        if (modificationTime != 0 || isBuildFile(file)) {
            return modificationTime;
        }
        return file == null ? System.currentTimeMillis() : file.lastModified();
    }

    /**
     * In a reproducible build: whether the build wrote the file.
     */
    protected boolean isBuildFile(@Nullable File file) {
        // Null counts as a build file whenever a build directory is set. Path.startsWith compares
        // whole name elements, so /out/build2/x is not under /out/build, and the file need not
        // exist.
        return buildDirectory != null && (file == null || file.toPath().startsWith(buildDirectory.toPath()));
    }

    protected static String toHex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * Adds the files below dir under prefix, e.g. dir/a/b.class with prefix "" as "a/b.class".
     * Subdirectories are descended only when recursive is set.
     */
    public static void addDirectory(ArchiveBuilder builder, File dir, String prefix, boolean recursive, ArchiveCallbacks.Monitor monitor, char separator) throws IOException, InterruptedException {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a readable directory; then nothing is added.
        if (files == null) {
            return;
        }
        // listFiles order is unspecified, so sorting makes the entry order repeatable.
        Arrays.sort(files);
        for (File file : files) {
            if (monitor != null && monitor.isCanceled()) {
                throw new InterruptedException();
            }
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                // Without recursion, subdirectories are skipped entirely, not even added as
                // entries.
                if (recursive) {
                    builder.addEntry(new ArchiveEntry2(name, file));
                    // The directory entry is added before its contents. With prefix "" and
                    // separator '/', dir/a/b.class yields "a" and then "a/b.class".
                    addDirectory(builder, file, name + separator, true, monitor, separator);
                }
            } else {
                builder.addEntry(new ArchiveEntry2(name, file));
            }
        }
    }

    /**
     * Sees each file entry as it is added, e.g. to sign it. The source is the tree node the entry
     * comes from, or null.
     */
    public interface EntryProcessor {
        void process(ArchiveEntry2 entry, @Nullable Object source) throws IOException;
    }

    /**
     * Replaces an entry before it is added; null drops it.
     */
    public interface Transform {
        @Nullable
        ArchiveEntry apply(ArchiveEntry entry) throws IOException;
    }
}
