/*
 * Has a single method, which gives the window of the context.
 */
package com.welneria.internal.gui;

import java.awt.Window;

/**
 * The context of an application window: what the application services hand out as the current one.
 */
public interface GuiContext {
    Window getFrame();
}
