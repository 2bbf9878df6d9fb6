/*
 * A callback with no arguments for being told of a change.
 */
package com.welneria.internal.util;

/**
 * Is told when the user has changed something it shows or owns.
 */
public interface ModificationListener {
    void modified();
}
