/*
 * Serializes work on a directory across processes with an OS file lock, and across threads of this
 * process with a class-wide monitor. The lock file is created if missing and left in place.
 */
package com.welneria.internal.io;

import com.welneria.internal.util.ThrowingSupplier;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;

/**
 * Runs work while holding a lock on a directory, so that several processes do not read and write
 * the files in it at the same time. The lock is an OS file lock on a ".lock" file in the directory.
 */
public final class DirectoryLock {
    public static final String LOCK_FILE_NAME = ".lock";

    private DirectoryLock() {
    }

    /**
     * If another process holds the lock, the waiting message is printed (to System.err if no stream
     * is given) and the call blocks until the lock is free. Within one process, calls run one at a
     * time.
     */
    public static <T> T runLocked(File directory, String waitingMessage, @Nullable PrintStream messageStream, ThrowingSupplier<T> action) throws Exception {
        // Needed because FileChannel locks belong to the whole JVM: a second lock from this
        // process throws OverlappingFileLockException instead of waiting.
        synchronized (DirectoryLock.class) {
            try (FileChannel channel = FileChannel.open(new File(directory, LOCK_FILE_NAME).toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                // tryLock returns null when another process holds the lock, which is the only case
                // in which the message is printed.
                FileLock lock = channel.tryLock();
                if (lock == null) {
                    (messageStream != null ? messageStream : System.err).println(waitingMessage);
                    lock = channel.lock();
                }
                try {
                    return action.get();
                } finally {
                    // Runs whether action succeeds or throws, and before the channel is closed; an
                    // exception from action still propagates.
                    lock.release();
                }
            }
        }
    }
}
