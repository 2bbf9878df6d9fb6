/*
 * Argument-free supplier of a value, usable as a lambda or method reference.
 */
package com.install4j.editor.binding;

@FunctionalInterface
public interface ValueSupplier<T> {
    T get();
}
