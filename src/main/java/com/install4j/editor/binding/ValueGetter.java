/*
 * Supplies a value with no arguments.
 */
package com.install4j.editor.binding;

@FunctionalInterface
public interface ValueGetter<T> {
    T get();
}
