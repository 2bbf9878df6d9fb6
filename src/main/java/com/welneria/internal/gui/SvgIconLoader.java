/*
 * Builds SvgIcons from names under a fixed class path folder, and every size method ends in
 * getSizedIcon. getIcon, loadIcon, getIconSet and loadIconSet all give the 16-pixel icon.
 */
package com.welneria.internal.gui;

import java.net.URL;

/**
 * Loads SVG icons from a class path folder, at the small (16), medium (24), large (32) or any
 * other size.
 */
public class SvgIconLoader {
    private final String basePath;

    public SvgIconLoader(String basePath) {
        // Joined to names with no separator, so it should end with a slash: the base icons/ and
        // the name save.svg give /icons/save.svg.
        this.basePath = basePath;
    }

    public URL findResource(String name) {
        // Null when no such resource exists.
        return SvgIconLoader.class.getResource("/" + basePath + name);
    }

    public SvgIcon getSizedIcon(String name, int width, int height) {
        return new SvgIcon("/" + basePath + name, width, height);
    }

    public SvgIcon getIconAtSize(String name, int size) {
        return getSizedIcon(name, size, size);
    }

    public SvgIcon getScaledIcon(String name, int size) {
        // The only method that scales: size 16 at 144 dpi gives 24 pixels.
        return getIconAtSize(name, Utils.scale(size));
    }

    public SvgIcon getIcon(String name) {
        return getSmallIcon(name);
    }

    public SvgIcon loadIcon(String name) {
        return getSmallIcon(name);
    }

    public SvgIcon getSmallIcon(String name) {
        return getIconAtSize(name, 16);
    }

    public SvgIcon getMediumIcon(String name) {
        return getIconAtSize(name, 24);
    }

    public SvgIcon getLargeIcon(String name) {
        return getIconAtSize(name, 32);
    }

    public SvgIcon getIconSet(String name) {
        return getSmallIcon(name);
    }

    public SvgIcon loadIconSet(String name) {
        return getSmallIcon(name);
    }
}
