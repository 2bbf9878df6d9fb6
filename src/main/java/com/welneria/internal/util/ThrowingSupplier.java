/*
 * A supplier whose get may throw any checked exception to its caller.
 */
package com.welneria.internal.util;

/**
 * A supplier whose work may throw.
 */
@FunctionalInterface
public interface ThrowingSupplier<T> {
    T get() throws Exception;
}
