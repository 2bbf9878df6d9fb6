package com.welneria.internal.gui;

import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

/**
 * Window and component helpers.
 */
public class GuiUtil {
    /**
     * The active window, or the active application frame if no window of this application is
     * active.
     */
    public static Window getParentWindow() {
        Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        return window != null ? window : ApplicationFrame.getActiveFrame();
    }

    /**
     * Runs the task on the event dispatch thread and waits for it.
     */
    public static void run(Runnable task) {
        if (EventQueue.isDispatchThread()) {
            task.run();
            return;
        }
        try {
            EventQueue.invokeAndWait(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
