/*
 * Resolves the color through a static helper before the superclass constructor runs, because a
 * Color's value is fixed once it is built.
 */
package com.install4j.runtime.beans;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * Color that takes its value from a UIManager key when it is created, or white (black if asked)
 * when the key has no color.
 */
public class LazyUiManagerColor extends Color {
    public LazyUiManagerColor(String key) {
        this(key, false);
    }

    public LazyUiManagerColor(String key, boolean fallbackBlack) {
        // getRGB includes the alpha byte and hasAlpha is true, so a translucent UIManager color
        // keeps its transparency.
        super(lookup(key, fallbackBlack).getRGB(), true);
    }

    private static Color lookup(String key, boolean fallbackBlack) {
        Color color = UIManager.getColor(key);
        return color != null ? color : (fallbackBlack ? Color.BLACK : Color.WHITE);
    }
}
