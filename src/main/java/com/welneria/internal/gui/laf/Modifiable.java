/*
 * Lets callers read and set a dirty flag for unsaved changes.
 */
package com.welneria.internal.gui.laf;

/**
 * State that knows whether it has unsaved changes.
 */
public interface Modifiable {
    boolean isDirty();

    void setDirty(boolean dirty);
}
