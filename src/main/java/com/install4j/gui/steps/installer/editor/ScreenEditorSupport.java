/*
 * A static registry of Runnables: addResetHandler appends one, and reset runs them all in
 * registration order. Handlers are never removed, a handler added twice runs twice, and the list
 * has no synchronization.
 */
package com.install4j.gui.steps.installer.editor;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared state of the screen and action editors: when the Installer step is left, reset ends the
 * open edits of every registered editor.
 */
public class ScreenEditorSupport {
    private static final List<Runnable> resetHandlers = new ArrayList<>();

    private ScreenEditorSupport() {
    }

    public static void addResetHandler(Runnable handler) {
        resetHandlers.add(handler);
    }

    public static void reset() {
        for (Runnable handler : resetHandlers) {
            handler.run();
        }
    }
}
