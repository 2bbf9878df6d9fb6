/*
 * Bridges other threads to the event dispatch thread: runAndWait wraps a Runnable as a supplier
 * with a null result, and callAndWait either runs the supplier in place or hands it to
 * invokeAndWait.
 */
package com.welneria.internal.gui;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * Runs code on the event dispatch thread and waits for it. Called on that thread, the code runs
 * directly. Exceptions thrown by the code are rethrown to the caller.
 */
public class EdtUtil {

    private EdtUtil() {
    }

    public static void runAndWait(Runnable runnable) {
        callAndWait(() -> {
            runnable.run();
            return null;
        });
    }

    public static <T> T callAndWait(Supplier<T> supplier) {
        if (SwingUtilities.isEventDispatchThread()) {
            return supplier.get();
        }
        // A one-element array carries the value out of the lambda, which cannot assign a local.
        Object[] result = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> result[0] = supplier.get());
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtimeException) {
                throw runtimeException;
            } else if (e.getCause() instanceof Error error) {
                throw error;
            }
            // Any other cause is wrapped in a RuntimeException.
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting the interruption as unchecked.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }
}
