/*
 * Sets java.awt.headless to true only when it has no value yet, so a value given on the command
 * line wins; it must run before AWT first reads the property.
 */
package com.welneria.internal.util;

/**
 * Setup for programs that run in a terminal.
 */
public class ConsoleSupport {

    private ConsoleSupport() {
    }

    /**
     * Runs AWT headless unless the user chose otherwise, so console builds that render images work
     * without a display.
     */
    public static void init() {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }
}
