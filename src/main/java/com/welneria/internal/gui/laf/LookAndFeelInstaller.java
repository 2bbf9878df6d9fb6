/*
 * Sets the Swing cross-platform look and feel and registers font keys derived from the label font.
 */
package com.welneria.internal.gui.laf;

import com.install4j.config.ConfigPaths;

import java.awt.Font;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Installs the program's own cross-platform look and feel with its font keys.
 */
public class LookAndFeelInstaller {
    public static void install(ConfigPaths configPaths, boolean demoMode) {
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
            // A look and feel that cannot be set is treated as a fatal state and rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        Font font = UIManager.getFont("Label.font");
        UIManager.put("defaultFont", font);
        // Sizes are derived from the label font, so a 13-point label font gives a 12-point medium
        // font and an 11-point small font.
        UIManager.put("medium.font", font.deriveFont(font.getSize2D() - 1));
        UIManager.put("small.font", font.deriveFont(font.getSize2D() - 2));
    }
}
