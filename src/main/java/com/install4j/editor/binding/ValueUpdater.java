/*
 * Pushes a value into the UI component after a model change.
 */
package com.install4j.editor.binding;

public interface ValueUpdater<T> {
    void update(T value);
}
