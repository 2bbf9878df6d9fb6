/*
 * Receives alerts that carry a title, a message and one of three severities.
 */
package com.welneria.internal;

import org.jetbrains.annotations.Nls;

/**
 * Shows alerts raised through the AlertDispatcher.
 */
public interface AlertHandler {
    enum Severity {
        ERROR, WARNING, INFO
    }

    void show(@Nls String title, @Nls String message, Severity kind);
}
