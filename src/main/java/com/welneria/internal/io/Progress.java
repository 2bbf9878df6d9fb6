/*
 * Holds Listener, a nested name for ProgressListener with no members of its own.
 */
package com.welneria.internal.io;

/**
 * Progress reporting for stream copies.
 */
public final class Progress {
    private Progress() {
    }

    public interface Listener extends com.welneria.internal.io.progress.ProgressListener {
    }
}
