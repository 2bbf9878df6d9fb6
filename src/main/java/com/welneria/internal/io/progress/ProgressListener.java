/*
 * Its InterruptedException lets a listener stop a copy; FileUtil.copy turns it into
 * InterruptedIOException.
 */
package com.welneria.internal.io.progress;

/**
 * Receives the number of bytes handled since the last call.
 */
public interface ProgressListener {
    void progressPerformed(long bytes) throws InterruptedException;
}
