/*
 * Objects that return a copy of themselves through duplicate.
 */
package com.welneria.internal.util;

/**
 * An object that can make a copy of itself.
 */
public interface Copyable {
    Copyable duplicate();
}
