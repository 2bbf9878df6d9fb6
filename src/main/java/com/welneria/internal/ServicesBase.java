/*
 * Keeps one static services instance that subclasses install and remove, plus the window and file
 * checks that each implementation provides.
 */
package com.welneria.internal;

import java.awt.Window;
import java.io.File;

/**
 * Base of the application services: holds the installed instance for code that only knows the base.
 */
public abstract class ServicesBase {
    private static ServicesBase baseInstance;

    public static ServicesBase getBaseInstance() {
        // Null before setInstance and after clearInstance.
        return baseInstance;
    }

    protected static void setInstance(ServicesBase instance) {
        baseInstance = instance;
    }

    protected static void clearInstance() {
        baseInstance = null;
    }

    public abstract boolean isFrameworkWindow(Window window);

    public abstract void beforeAlertOn(Window window);

    public abstract boolean confirmOverwrite(Window relativeTo, File newFile);
}
