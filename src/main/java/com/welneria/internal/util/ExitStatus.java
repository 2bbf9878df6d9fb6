/*
 * The field is volatile so a value set in one thread is seen by readers in another; -1 means not
 * set.
 */
package com.welneria.internal.util;

/**
 * Holds the exit code of a process for a callback to set; -1 until it is set.
 */
public class ExitStatus {
    private volatile int status = -1;

    public void set(int status) {
        this.status = status;
    }

    public int get() {
        return status;
    }
}
