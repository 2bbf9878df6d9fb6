/*
 * Draws status text onto the JVM's startup splash image through java.awt.SplashScreen. The private
 * constructor makes the static writeMessage the only entry point.
 */
package com.install4j.api.launcher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * Writes status messages onto the splash screen that the JVM shows at startup.
 */
public class SplashScreen {

    private SplashScreen() {
    }

    /**
     * Draws the message at the bottom of the splash image, replacing the previous one.
     *
     * @throws ConnectionException if no splash screen is showing
     */
    public static void writeMessage(String message) throws ConnectionException {
        java.awt.SplashScreen splashScreen = java.awt.SplashScreen.getSplashScreen();
        if (splashScreen == null) {
            // The JVM returns no splash screen when none was requested at startup or it has
            // already closed.
            throw new ConnectionException();
        }
        Dimension size = splashScreen.getSize();
        Graphics2D graphics = splashScreen.createGraphics();
        try {
            // Clearing the bottom 20-pixel strip makes it transparent, which removes the previous
            // message. Paint mode is then restored so the text draws normally.
            graphics.setComposite(java.awt.AlphaComposite.Clear);
            graphics.fillRect(0, size.height - 20, size.width, 20);
            graphics.setPaintMode();
            graphics.setColor(Color.BLACK);
            // The baseline is 6 pixels above the bottom edge, so the text sits inside the cleared
            // strip.
            graphics.drawString(message, 10, size.height - 6);
        } finally {
            graphics.dispose();
        }
        // update copies the overlay to the screen; without it the new text would not appear.
        splashScreen.update();
    }

    public static class ConnectionException extends Exception {
    }
}
