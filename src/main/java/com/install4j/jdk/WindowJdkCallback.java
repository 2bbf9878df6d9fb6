/*
 * Passes the progress messages of a JDK lookup to standard output and never stops it, because
 * checkCancelled returns without throwing.
 */
package com.install4j.jdk;

import java.awt.Window;

import org.jetbrains.annotations.NotNull;

/**
 * Reports the steps of a JDK lookup started from a window of the IDE on the console; the lookup
 * is not cancelled.
 */
public class WindowJdkCallback implements JdkSource {
    private final Window window;

    public WindowJdkCallback(Window window) {
        this.window = window;
    }

    @Override
    public void info(@NotNull String message) {
        System.out.println(message);
    }

    @Override
    public void checkCancelled() {
    }
}
