package com.welneria.internal.util;

/**
 * Something that is told when the user has changed it.
 */
public interface Modifiable {
    void modified();
}
