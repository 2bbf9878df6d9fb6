/*
 * A single query that long operations poll to decide whether to stop.
 */
package com.welneria.internal.util;

/**
 * Tells a long running operation whether it should stop early.
 */
public interface CancelIndicator {
    boolean isCanceled();
}
