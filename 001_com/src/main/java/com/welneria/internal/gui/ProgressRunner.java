package com.welneria.internal.gui;

/**
 * Runs work behind a progress dialog.
 */
public class ProgressRunner {
    /**
     * Thrown when the user aborts the work.
     */
    public static class AbortedException extends Exception {
    }
}
