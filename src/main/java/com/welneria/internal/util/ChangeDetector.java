/*
 * collect stores a copy of the values, and each compare checks new values against it element by
 * element with equals. Once a difference is seen, hasChanged stays true, even after a new collect.
 */
package com.welneria.internal.util;

import java.util.Arrays;

/**
 * Takes a snapshot of values and tells whether later values differ from it.
 */
public class ChangeDetector {
    private Object[] snapshot = new Object[0];
    private boolean changed;

    public void collect(Object... values) {
        snapshot = values.clone();
    }

    public void compare(Object... values) {
        changed |= !Arrays.equals(snapshot, values);
    }

    public boolean hasChanged() {
        return changed;
    }
}
