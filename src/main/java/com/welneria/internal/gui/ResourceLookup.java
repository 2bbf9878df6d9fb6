/*
 * Declares the Resolver callback, which maps a resource name to a URL.
 */
package com.welneria.internal.gui;

import java.net.URL;

/**
 * Finding resources by name.
 */
public class ResourceLookup {
    /**
     * Maps a resource name to its URL, or null if there is no such resource.
     */
    public interface Resolver {
        URL resolve(String name);
    }
}
