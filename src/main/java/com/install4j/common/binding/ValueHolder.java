/*
 * Stores one mutable value for bindings: get returns the constructor's value until set replaces
 * it. Readers are not notified of changes.
 */
package com.install4j.common.binding;

import com.install4j.editor.binding.ValueGetter;
import com.install4j.editor.binding.ValueSetter;

/**
 * A value kept outside the model, which a bound control reads and writes like a model value.
 */
public class ValueHolder<T> implements ValueGetter<T>, ValueSetter<T> {
    private T value;

    public ValueHolder(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public void set(T value) {
        this.value = value;
    }
}
