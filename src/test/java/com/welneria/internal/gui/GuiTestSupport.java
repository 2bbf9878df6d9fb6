/*
 * Replaces the application services with a stub for GUI tests. Messages are recorded in a shared
 * list and every choice is answered with its yes option. The helpers run code on the event thread,
 * either waiting for it or, when it opens a modal dialog, returning a future. Other helpers poll
 * for a dialog to appear and search component trees by type and name.
 */
package com.welneria.internal.gui;

import com.welneria.internal.AppServices;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * Installs application services that record messages and answer questions with YES, and runs
 * code that opens modal dialogs.
 */
public class GuiTestSupport {
    /**
     * Shared by all tests and emptied only by installServices: askChoice adds the message text,
     * showMessage adds the title.
     */
    public static final List<String> messages = new ArrayList<>();

    public static void installServices() {
        messages.clear();
        // Reset comes before install, so the stub replaces whatever services an earlier test left
        // in place.
        AppServices.reset();
        AppServices.install(new AppServices() {
            @Override
            public <E extends Enum<E>> E askChoice(Component c, String title, String message, E yesOption, E noOption, int type) {
                messages.add(message);
                // Every question is answered with the yes option, so code paths behind a
                // confirmation always proceed.
                return yesOption;
            }

            @Override
            public void showMessage(Component parentComponent, String title, String message, int msgType) {
                messages.add(title);
            }

            @Override
            public GuiSettings getSettings() {
                return new GuiSettings();
            }

            @Override
            public File getInstallDir() {
                return new File(".");
            }

            @Override
            public boolean isSilent() {
                return false;
            }

            @Override
            public String getApplicationName() {
                return "Test";
            }

            @Override
            public boolean isUnattended() {
                return false;
            }

            @Override
            public boolean isLocalized() {
                return false;
            }
        });
    }

    /**
     * Starts the call on the event thread and returns its future result.
     */
    public static <T> CompletableFuture<T> start(Callable<T> call) {
        CompletableFuture<T> future = new CompletableFuture<>();
        // invokeLater returns at once, so the calling thread stays free while a modal dialog
        // started by the call is open; the future completes when the call returns.
        SwingUtilities.invokeLater(() -> {
            try {
                future.complete(call.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    public static <T> T get(CompletableFuture<T> future) throws Exception {
        // Waits at most 20 seconds, then throws a TimeoutException; a failure inside the call is
        // rethrown wrapped in an ExecutionException.
        return future.get(20, TimeUnit.SECONDS);
    }

    /**
     * Waits for a visible modal dialog of the given type.
     */
    public static <D extends Dialog> D waitForDialog(Class<D> type) throws Exception {
        // Polls 200 times at 50 ms, about 10 s, and returns the first showing window of the type
        // before failing with an AssertionError.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    return type.cast(window);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + type.getName());
    }

    public static void onEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    /**
     * Depth-first search in component order that returns the first match; a null name matches any
     * name, the container itself is never checked, and null means nothing was found.
     */
    public static <C extends Component> C find(Container container, Class<C> type, String name) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && (name == null || name.equals(c.getName()))) {
                return type.cast(c);
            }
            if (c instanceof Container child) {
                C found = find(child, type, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
