/*
 * Holds a volatile boolean that one thread sets through setCanceled and a worker polls through
 * isCanceled, seeing the change without locking.
 */
package com.welneria.internal.util;

/**
 * Cancel indicator that another thread sets.
 */
public class CancelFlag implements CancelIndicator {
    private volatile boolean canceled;

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }
}
