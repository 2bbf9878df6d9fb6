/*
 * Holds only static conversions; the private constructor prevents instances.
 */
package com.welneria.internal.gui;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * Conversions between icons and images.
 */
public class IconImages {

    private IconImages() {
    }

    /**
     * Paints the icon into a new image of its size.
     */
    public static Image toImage(Icon icon) {
        // The image takes the icon's reported size, so an icon with zero width or height makes the
        // BufferedImage constructor throw IllegalArgumentException.
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        try {
            icon.paintIcon(null, graphics, 0, 0);
        } finally {
            // The graphics is disposed even when paintIcon throws.
            graphics.dispose();
        }
        return image;
    }
}
