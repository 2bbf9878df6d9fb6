/*
 * Builds its sub-view lazily through the creator on the first getInstance call and returns that
 * same instance afterwards.
 */
package com.welneria.internal.gui.subview;

/**
 * Creates a sub-view on first use and keeps it.
 */
public class SubViewFactory<T> {
    private final Creator<? extends T> creator;
    private T instance;

    public SubViewFactory(Creator<? extends T> creator) {
        this.creator = creator;
    }

    public T getInstance() {
        // A creator that returns null is called again on the next request, because only a non-null
        // instance is kept.
        if (instance == null) {
            instance = creator.create();
        }
        return instance;
    }

    public interface Creator<T> {
        T create();
    }
}
