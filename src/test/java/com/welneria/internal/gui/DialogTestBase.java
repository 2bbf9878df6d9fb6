/*
 * Shows real windows with recorded dialog answers, and disposes every window a test leaves open.
 */
package com.welneria.internal.gui;

import java.awt.Window;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Tests that open the program's dialogs and windows: AWT shows windows (the program's launcher
 * turns it headless unless the property is set), dialog answers come from GuiTestSupport, and the
 * windows a test leaves open are closed after it.
 */
public abstract class DialogTestBase {
    @BeforeAll
    static void showWindows() {
        System.setProperty("java.awt.headless", "false");
        GuiTestSupport.installServices();
    }

    @AfterEach
    void disposeWindows() {
        // Disposes every window, not only dialogs, before the next test runs.
        Arrays.stream(Window.getWindows()).forEach(Window::dispose);
    }
}
