/*
 * Holds the Monitor interface that writers poll between entries so they can stop early once it
 * reports cancellation.
 */
package com.install4j.archive;

/**
 * Callbacks that archive writers use while they write.
 */
public class ArchiveCallbacks {

    /**
     * Polled while entries are written. A canceled monitor stops the writer with an
     * InterruptedException.
     */
    public interface Monitor {
        boolean isCanceled();
    }
}
