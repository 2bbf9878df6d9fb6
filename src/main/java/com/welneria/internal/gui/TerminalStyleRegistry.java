/*
 * Keeps one static supplier for the style objects of the build output view. Each setFactory call
 * replaces it, and the private constructor rules out instances.
 */
package com.welneria.internal.gui;

import java.util.function.Supplier;

/**
 * Holds the factory for the style objects of the build output view.
 */
public class TerminalStyleRegistry {
    private static Supplier<?> factory;

    private TerminalStyleRegistry() {
    }

    public static void setFactory(Supplier<?> factory) {
        TerminalStyleRegistry.factory = factory;
    }
}
