/*
 * Stores a value back into the model.
 */
package com.install4j.editor.binding;

@FunctionalInterface
public interface ValueSetter<T> {
    void set(T value);
}
