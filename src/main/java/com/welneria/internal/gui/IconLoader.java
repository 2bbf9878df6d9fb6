/*
 * Turns a resource name into an ImageIcon through a resolver that the caller supplies, so the
 * lookup rules belong to the resolver. A null URL from it gives a null icon, not an exception.
 */
package com.welneria.internal.gui;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads bitmap icons.
 */
public class IconLoader {
    /**
     * The icon of the image that the resolver finds for the name, or null if it finds none.
     */
    public static Icon loadIcon(String name, ResourceLookup.Resolver resolver) {
        URL url = resolver.resolve(name);
        return url == null ? null : new ImageIcon(url);
    }
}
