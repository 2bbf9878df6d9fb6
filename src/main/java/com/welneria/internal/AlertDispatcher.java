/*
 * Routes every alert through one static handler that the whole application shares.
 */
package com.welneria.internal;

import org.jetbrains.annotations.Nls;

/**
 * Passes alerts to the installed handler, or to standard error while none is installed.
 */
public class AlertDispatcher {
    private static AlertHandler handler;

    public static void setHandler(AlertHandler handler) {
        AlertDispatcher.handler = handler;
    }

    public static void show(@Nls String title, @Nls String message, AlertHandler.Severity kind) {
        if (handler != null) {
            handler.show(title, message, kind);
        } else {
            // Without a handler, the alert becomes one line such as "ERROR: title: message" on
            // standard error.
            System.err.println(kind + ": " + title + ": " + message);
        }
    }
}
