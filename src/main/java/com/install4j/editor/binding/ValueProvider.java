/*
 * Supplies a value for a resolve flag; ofPrimitive wraps a plain getter and ignores the flag.
 */
package com.install4j.editor.binding;

@FunctionalInterface
public interface ValueProvider<T> {
    static <T> ValueProvider<T> ofPrimitive(ValueGetter<T> getter) {
        return (boolean resolve) -> getter.get();
    }

    T get(boolean resolve);
}
